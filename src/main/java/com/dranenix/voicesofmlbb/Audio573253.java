/*
 * Runs a soundboard screen that lists a playlist of audio tracks, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound. In onCreate the
 * playlist is either built at once from resource arrays or requested from
 * Audio573253_PlaylistManager. A loaded or expanded result comes back as a local broadcast, is
 * read from that manager's static current playlist, is handed to the audio service by
 * syncServicePlaylist, and is shown by refreshList. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired. The
 * ringtone flow keeps the chosen request and row in pendingRequestCode and pendingTrackIndex
 * across the write-settings screen, the storage permission prompt and their callbacks. Track info
 * uses two dialogs: preparing dialog 3 starts a background lookup, and the lookup's callback
 * reaches showTrackInfo, which fills the track-info fields and opens dialog 2.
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
 * Acts as its own click listener for the now-playing buttons and as the PlaylistAdapter's
 * row-click and context-menu listener, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio573253 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set when audioServiceConnection connects and cleared in onDestroy; it stays null until the
	 * bind completes, so every use here checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection; when it is null, the cache actions fall back to starting
	 * AudioCacheService with DOWNLOAD or DELETE intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The playlist the list shows; onServiceConnected may swap it for the service's own instance
	 * when both describe the same playlist, so the two then share one current index.
	 */
	private Playlist playlist;
	private PlaylistHolder pendingLoader;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means the theme color has not been read yet; the color later feeds the theme name used in
	 * fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * True when the track arrays must be expanded by the playlist manager rather than built in
	 * place; it decides loading in onCreate, reloading in onRestart and saving in onStop, and it
	 * survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
	 * onPause; onUserLeaveHint and onDestroy stop playback only while it is false.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means no request is waiting; it holds REQUEST_SET_RINGTONE, _NOTIFICATION_SOUND or
	 * _ALARM_SOUND while a permission prompt or the settings screen is open.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row of the track waiting to be set as a sound, paired with pendingRequestCode; both return
	 * to -1 whenever the request ends or is declined.
	 */
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	/**
	 * Null until onCreateOptionsMenu runs, or when the refresh item was removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was asked for before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean refreshProgressActive;
	/**
	 * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;

	// Indicators (now-playing area)
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastSeekDuration = -536870913;
	/**
	 * Replaced in onStart with the value stored by PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();

	/**
	 * True between onServiceConnected and onStop's unbind.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as a bind is issued so a second onStart or a playTrack call does not bind again
	 * before the connection arrives.
	 */
	private boolean serviceBindRequested;
	/**
	 * Asks for track 0 to start once both the service and the playlist are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * refreshList or onServiceConnected sees both service and playlist ready plays it and resets
	 * it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether share appears in
	 * the toolbar; they are fixed at these values here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean shareActionEnabled = false;
	/**
	 * Last text put in the track title view; it is saved and reapplied when the activity is
	 * recreated.
	 */
	private String statusText;

	private boolean labelVisible = false;
	/**
	 * Created with the activity, so its posts run on the main thread; used to remove dialog 3 and
	 * to show dialog 2 outside onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int displayRotation = -1;

	/**
	 * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be visible; its buttons and cancel clear it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; non-null means dialog 3's lookup has not finished, and
	 * it is saved so the lookup can be restarted after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared in isNewHtml with a stream's uri to skip a fresh lookup; volatile makes a write
	 * from any thread visible to the others.
	 */
	volatile String lastBadHtml;

	/**
	 * Each run flips the current-time label; because labelVisible starts false the first run hides
	 * it, the next shows it, and so on, and nothing happens while the label is not yet looked up.
	 */
	private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Delegates to the shared static checker with the "material" key to decide whether navigating
	 * up to a parent screen is possible.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens come from a resource string array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio573253_activity_title);
	}

	/**
	 * The order matters: the broadcast manager and list views must exist before the playlist is
	 * built or requested, since building calls refreshList and onStart registers receivers with
	 * that manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573253_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Reads the theme color only once per instance, while the -1 marker is still in place.
		if (defaultColor == -1)
			defaultColor = ThemeHelper.getThemeColor(this);

		boolean trackInfoRequested;

		// Restores the track-info and refresh state; a saved pendingItem also counts as a
		// track-info request, which makes the playlist load below skip its one-day age limit.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Pushes the restored status text back into the now-playing title view.
			if (statusText != null)
				setStatusText(statusText);

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoRequested = false;

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, for example after a rotation, no
		// second request is sent; a fresh start only works out expandability, and an expand in
		// progress shows the refresh spinner again.
		if (Audio573253_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist
						.isExpandable(this, R.array.Audio573253_track_types, R.array.Audio573253_track_files);
			}

			if (Audio573253_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573253_track_types,
					R.array.Audio573253_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, is passed as the maximum age of
				// the saved playlist file; while track info is shown or was being fetched, 0 is
				// passed instead.
				loadPlaylist((showingTrackInfo || trackInfoRequested) ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// under the same id that expandPlaylist uses, so the service can recognise either
				// build as the same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio573253/playlist_89";
				expander = expander.addTracks(this, R.array.Audio573253_track_files, R.array.Audio573253_track_titles,
						R.array.Audio573253_track_descriptions, R.array.Audio573253_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		// Hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  // The rotation is stored for onPause; on a missing display it stays -1.
  Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  if(display != null)
    displayRotation = display.getRotation();
	}

	/**
	 * Reloads the banner into the same container used in onCreate once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
			AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A primary color of -1 is ignored, keeping the previous toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}

@Override
public void onResume() {
	super.onResume();
}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here is read back in onCreate under the same name, so renaming one breaks
	 * the restore silently.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only stored while a lookup is running; onCreate treats its presence as a pending
		// track-info request.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it shows; otherwise no offset
		// is written and onCreate reads the default 0.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// With shareActionEnabled the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh item stays only when a refresh makes sense; if progress was requested before
		// the menu existed, startRefreshProgress now finds the item and expands it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the base class overload that takes the inflater, passing true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the repeat submenu entry matching the current mode; OFF and any other value map to
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(resId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as handled so each case only clears it when it did nothing; unhandled items fall
		// through to the base class.
		boolean handled = true;
		int id = item.getItemId();

		switch (id) {
		case R.id.refresh: {
			// The scroll position is saved before expanding so refreshList can return to the same
			// row when the expanded playlist arrives.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio573253");
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		// Repeat mode changes need a loaded playlist; without one the item is passed on to the
		// base class.
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		// Stops through a service intent rather than a direct call, matching the other transport
		// controls.
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		// This item always answers with the no-current-track message.
		case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				}
			case R.id.share: {
				String text = "";
				// While the service is active, the text is its now-playing line, skipped when
				// empty or equal to the no-track text, plus the item's uri for remote items;
				// otherwise the current playlist row is described.
				if (audioService != null && audioService.isActive()) {
					String trackInfo = audioService.getNowPlayingText();
					if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackInfo);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					text = describeItem(item2);
				}
				// When nothing could be described, the share text falls back to the theme name
				// placed in the listening-to string.
				if (text.length() == 0)
					text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultColor));
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				break;
			}
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * If the menu item exists, its action view is expanded and the flag cleared; otherwise the
	 * flag defers the start until onCreateOptionsMenu finds the item.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else
			refreshProgressActive = true;
	}

	/**
	 * Clears the deferred flag even when there is no item, so a later menu creation does not
	 * restart the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressActive = false;
	}

	/**
	 * Builds an expander holding only the id, modes and class name, parks it in the manager's
	 * static slot, and sends the four resource array ids so the service fills and saves it as
	 * Audio573253_playlist.json; the result arrives as PLAYLIST_EXPANDED in
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio573253_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio573253/playlist_89";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio573253_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio573253_track_files);
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio573253_track_titles);
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio573253_track_descriptions);
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio573253_track_types);
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio573253_playlist.json");
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshProgress();
	}

	/**
	 * The adapter is created once and later only given the new playlist, so item click and context
	 * menu listeners stay attached.
	 */
	private void refreshList() {
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573253));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Applies the row saved by saveScrollPosition after the data changes.
		restoreScrollPosition();

		// Auto-play waits for both the playlist and the service; it starts only when the service
		// is stopped, or is paused on a different playlist, so a track already playing is never
		// interrupted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean autoSwitch = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && autoSwitch)) {
					playTrack(autoPlayTrack);
				}
				// Reset whether or not playback started, so the intent's track is tried only once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean autoSwitch = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && autoSwitch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The stored preference wins; loadRepeatMode returns null only when preferences are
	 * unavailable, and only then do the playlist, the service, then OFF serve as fallbacks.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Starts from SEQUENTIAL; callers copy the result into every playlist built or loaded here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Pushes the mode to the service, the playlist and the shared preferences, so getRepeatMode
	 * reads the same value on the next launch; commit writes synchronously before any toast shows.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * A missing preference reads as OFF; Enum.valueOf throws IllegalArgumentException if the
	 * stored string names no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row in this activity's own preferences; -1, returned when no
	 * row is fully visible such as in an empty list, is saved as 0.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos == -1)
				listPos = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPos);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listPos = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listPos);
		}
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
	 * id carries the row position, which onContextItemSelected reads back; the ringtone entry
	 * needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position put there by the menu builders; -1 marks an item that is
		// not row-based.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// group 6 shows the track info dialog
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					pendingItem = item2;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		// Without write-settings access the user is first sent to the system screen;
		// requestAndSetRingtone then handles the storage permission and the actual setting.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings())
					requestAndSetRingtone(REQUEST_SET_RINGTONE, position);
				else
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings())
					requestAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, position);
				else
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings())
					requestAndSetRingtone(REQUEST_SET_ALARM_SOUND, position);
				else
					requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
			}
			break;
		// Shares a description of the chosen row as plain text, or toasts when the row or the
		// playlist is missing.
		case 4: {
			Intent intent = null;
			if (shareMenuEnabled) {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						String text = describeItem(item2);
						if (text.length() == 0)
							text = getString(R.string.listening_to,
									ThemeHelper.getThemeName(this, defaultColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null)
				startActivity(intent);
			break;
		}
		// download the track, then play it
		case 11:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
					// A fresh request code per PendingIntent keeps each auto-play intent distinct;
					// with flag 0 an existing matching PendingIntent would otherwise be reused
					// without the new extras.
					int requestCode = IdGenerator.nextId();
					Playlist useList = playlist;
					String title = item2.title;
					Intent intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					if (useList != null)
						intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", useList.id);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
							Audio573253_PlaylistManager.getPrefsName());
					if (title != null && !title.isEmpty())
						intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
					// A second PendingIntent lets the service ask the playlist manager to reload
					// the saved playlist file when it needs the playlist again.
					Intent loadIntent = Audio573253_PlaylistManager.createLoadIntent(this,
							"Audio573253_playlist.json");
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							IdGenerator.nextId(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (autoPlayIntent != null) {
						// A bound cache service starts the download directly with the auto-play
						// intent; otherwise a DOWNLOAD intent carries the uri, the auto-play flag
						// and the same PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(item2.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Soundboard", "Play", "Audio573253");
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
				}
			}
			break;
		// download the track without playing it
		case 12:
			// Downloads only, with AUTOPLAY false; live streams and items that are not cacheable
			// are skipped.
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(item2.uri);
					} else {
						Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling is done only through a bound cache service; without one this case does
			// nothing.
			if (playlist != null) {
				if (cacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
						cacheService.cancelDownload(item2.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Both group ids start the chosen row the same way as a plain row click.
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Play", "Audio573253");
			break;
		// pause, if this track is the one playing
		case 16:
			// Acts only when the service holds this playlist and the row is its current track.
			if (audioService != null && playlist != null) {
				boolean paused = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (paused) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		// stop, if this track is the one playing
		case 17:
			if (audioService != null && playlist != null) {
				boolean stopped = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (stopped) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		// start the track over from the beginning
		case 18:
			// For the playing row the service seeks to 0; for any row a bound cache service has
			// its saved progress reset to 0; the list is redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setCacheProgress(playlist.getUri(position), 0);
					changed = true;
				} else if (cacheService != null) {
					cacheService.setCacheProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// remove the downloaded file
		case 19:
			// Deletes the cached copy directly when bound, or through a DELETE intent to the cache
			// service.
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					if (cacheService != null)
						cacheService.deleteCache(item2.uri);
					else {
						Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, for example a row no longer attached to the list, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio573253");
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play gives the service this playlist and starts at its current index; index 0 is
			// used only when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio573253");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// When the service plays this playlist it moves to the previous track itself;
			// otherwise only the local current index moves and the rows redraw.
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (viewId == R.id.next) {
			// Same split as previous: the service advances when it plays this playlist, else the
			// local index advances with a manual reason.
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (viewId == R.id.indicator_shuffle) {
			String msg = null;
			Playlist.ShuffleMode newMode;
			Playlist.ShuffleMode oldMode = getShuffleMode();
			if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			} else {
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				msg = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			String msg = null;
			Playlist.RepeatMode newMode = null;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the matching message
			// through setRepeatMode.
			Playlist.RepeatMode oldMode = getRepeatMode();
			switch (oldMode) {
			case OFF:
				newMode = Playlist.RepeatMode.ONE_TRACK;
				msg = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				newMode = Playlist.RepeatMode.ALL_TRACKS;
				msg = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				newMode = Playlist.RepeatMode.OFF;
				msg = getString(R.string.repeat_is_off);
				break;
			default:
				break;
			}
			if (newMode != null)
				setRepeatMode(newMode, msg);

		}
	}

	/**
	 * Before API 23 the write-settings check always passes; from then on Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Stores the request first so the permission callbacks can finish it; without storage
	 * permission it either shows a rationale dialog or requests directly, and returns so
	 * onRequestPermissionsResult does the setting.
	 */
	private void requestAndSetRingtone(int requestCode, int position) {
			pendingRequestCode = requestCode;
			pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending request code doubles as the permission request code,
								// so onRequestPermissionsResult can tell which sound type was
								// asked for.
								ActivityCompat.requestPermissions(Audio573253.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					);
			} else
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

			return;
		}

		// With permission already granted the sound is set at once and the pending values are
		// cleared.
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_SET_ALARM_SOUND:
			setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request codes 1 to 3 map back to the ringtone types; only one permission was asked for, so
	 * just grantResults[0] is checked, and an empty array means the prompt was interrupted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending values are cleared after every result, granted or not, so a stale row is never
		// reused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings page for this package; the user's return arrives in
	 * onActivityResult with code 50, kept apart from the codes 1 to 3.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
			pendingRequestCode = requestCode;
			pendingTrackIndex = position;

			showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
		}

	/**
	 * The result code from the settings screen is not used; access is checked again, and only with
	 * both pending values present does the flow resume into the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestAndSetRingtone(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Refuses with a toast when storage is not mounted, the playlist or row is missing, the item
	 * is a live stream, or a ringtone is asked for without telephony; otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setAsRingtoneType(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String toneName = getRingtoneTypeName(ringtoneType);
						String msg = getString(R.string.unable_to_set_live_stream, toneName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			String toneName = getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, toneName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return name;
	}

	/**
	 * Binds once per start and registers each receiver only while its field is null; onStop
	 * unregisters and nulls the same fields, keeping register and unregister calls paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type is reread on each start, so a change made elsewhere takes effect on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent binds to SoundboardService; the connection's callback sets
		// audioService.
		if (!serviceBound && !serviceBindRequested) {			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
					SoundboardService.class);
			audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED triggers a fresh
	 * expand, SAVED reloads the file with the one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio573253_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			// Example: created at ROTATION_0 and paused while still at ROTATION_0, playback stops;
			// paused at ROTATION_90, playback continues.
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// stop playback unless the activity is only being rotated
				if (displayRotation == rotation)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		// Scroll is saved on every pause, and the retain flag is reset so a later leave counts as
		// a real exit.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes of the same file are not started together.
		if (playlistExpandable) {
			if (!Audio573253_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = serviceBindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again; the position receiver re-finds
		// the seek bar on its next broadcast.
		trackTitleView = null;
		progressBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called during a configuration change before the instance is torn down, which keeps onDestroy
	 * from stopping playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stops playback when the user leaves the screen, such as pressing home, unless a
	 * configuration change is under way.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying())
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	}

	/**
	 * Stops playback unless the instance is being recreated, cancels any track-info lookup and
	 * drops the service reference before the base class runs.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying())
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's playlist, so another
	 * screen's playback never moves this seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
				// A state change only redraws the rows so each row can show the new playing state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up lazily because onStop nulls it; its maximum follows
				// the service's duration and its progress the broadcast position, with the same
				// value shown as time text.
				if (progressBar == null) {
					progressBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (progressBar != null) {
					int pos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						progressBar.setMax(audioService.getDuration());
					}
					progressBar.setProgress(pos);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(pos));
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				// A playback error replaces the now-playing title with the service's message.
				String msg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (msg != null)
					setStatusText(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: {
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState; the OK button and cancel both clear showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and drops the dialog, so the next
			// showDialog(3) builds it anew.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the trackInfo fields; each section's heading, rule and text are
		// shown only for a non-empty value and set to GONE otherwise, and an empty title shows the
		// no-title text.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleView.setText(titleText);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scroller = scrollView;
							// The scroll is posted so it runs after the description is laid out;
							// scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the lookup for pendingItem; its callback later reaches
			// showTrackInfo, which removes this dialog and opens dialog 2.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the network lookup and
					// shows the dialog at once with an empty result.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						Downloader.DownloadListener callback = new Audio573253TrackDownloadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						String url = item.uri;
						task.execute(url);
					} else
						showTrackInfo(item, DownloadResult.empty());
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new Audio573253TrackInfoLoadedCallback(this, item);
					// Bundled assets are opened from the playlist folder; example: folder "sounds"
					// and uri "a.mp3" open "sounds/a.mp3", while an empty folder uses the uri
					// alone.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						pendingTask = task;
						try {
							String fileName = item.uri;
							String albumName = playlist.folder;
						if (albumName != null && !"".equals(albumName))
							fileName = albumName + "/" + fileName;

							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (IOException exception) {
							// On a failed open the lookup is abandoned and the dialog removal is
							// posted, since the dialog is still being prepared at this point.
							exception.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Without an item there is nothing to look up, so the dialog is removed on the
				// next main-thread pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is not older than maxAgeMillis; the
	 * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.action.LOAD", null, this,
				Audio573253_PlaylistManager.class);
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio573253_playlist.json");
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.action.SAVE", null, this,
				Audio573253_PlaylistManager.class);
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio573253_playlist.json");
		Audio573253_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// Hands the new playlist to the audio service, keeping the service's current track if it plays from an equal playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist differs from the activity's but is the same playlist
				// as the new one, the service's position is carried over: its own index if that
				// row still holds the playing item, else the playing item's index in the new list
				// by identity, then by uri.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int servicePos = servicePlaylist.getCurrentIndex();
					if (servicePos == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							servicePos = newPlaylist.indexOf(item);
							if (servicePos == -1) {
								servicePos = newPlaylist.indexOfUri(item.uri);
							}
						} else
							servicePos = -1;
					}
					// An index not found (-1) or out of range leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(servicePos))
						newPlaylist.setCurrentIndex(servicePos);
				}
				// The service's playback state is copied into the new playlist before the
				// handover, so the rows show the right state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * For LOADED and EXPANDED, autoPlay is decided before the field is replaced, comparing the
	 * service's playlist with the old one; the new playlist then takes the current repeat and
	 * shuffle modes, is synced into the service and shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoPlay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						autoPlay = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio573253_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio573253.this.playlist = playlist;
					Audio573253.this.playlist.repeatMode = repeatMode;
					Audio573253.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio573253.this.playlist);
					refreshList();
					// A loaded playlist is saved again at once; the expanded case below skips this
					// because the expand request already asked the manager to save.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(Audio573253.this.playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A missing or outdated saved file falls back to a full expand.
				expandPlaylist();
			} else if ("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean autoPlay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						autoPlay = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio573253_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio573253.this.playlist = playlist;
					Audio573253.this.playlist.repeatMode = repeatMode;
					Audio573253.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio573253.this.playlist);
					refreshList();
					if (autoPlay) {
						audioService.setPlaylist(Audio573253.this.playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshProgress();
			} else if ("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
				// refresh spinner, and a name matching no constant makes valueOf throw.
				String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache records with files on disk and with the service's playback for every
	 * playlist row; the activity field must be set before execute, and the background pass returns
	 * whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio573253 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changes = false;

			// Both the playlist and a bound cache service are needed; a file check counts as
			// failed whenever caching is disabled.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem compareItem = playlistMatch
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean serviceTrack = item.isSameAs(compareItem);
							// A record marked downloaded whose file is gone is unmarked; a record
							// in state DOWNLOADED but not marked is marked when the file exists,
							// else reset to NONE.
							if (activity.cacheService.isInCache(key)) {
								CacheItem cache = activity.cacheService.getCacheItem(key);
								if (cache.downloaded) {
									boolean fileExists = (cachingEnabled && activity.cacheService != null
											&& cache.fileName != null && cache.fileName.length() > 0
											&& (new File(activity.cacheService
													.getLocalPath(cache.fileName))).exists());
									if (!fileExists) {
										activity.cacheService.markDownloaded(key, false);
										changes = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (cachingEnabled && activity.cacheService != null
											&& cache.fileName != null && cache.fileName.length() > 0
											&& (new File(activity.cacheService
													.getLocalPath(cache.fileName))).exists());
									if (fileExists)
										activity.cacheService.markDownloaded(key, true);
									else
										activity.cacheService.setCacheStatus(key, CacheItem.CacheState.NONE);
									changes = true;
								}
								CacheItem.CacheState cacheState = cache.state;
								// With auto-download on, queued rows that are cacheable and not
								// live streams start downloading; a row still shown as PLAYING or
								// STREAMING that is not the service's current track becomes
								// STOPPED.
								if (autoloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistMatch || !serviceTrack) {
										activity.cacheService.setCacheStatus(key, CacheItem.CacheState.STOPPED);
										changes = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service's state; a stopped service leaves it unchanged.
							if (playlistMatch && serviceTrack) {
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused())
									newState = CacheItem.CacheState.PAUSED;
								if (newState != null) {
									activity.cacheService.setCacheStatus(key, newState);
									changes = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run: a downloaded row whose file
					// exists and a row in any other state are skipped, the rest are corrected and
					// counted.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.isInCache(key)) {
								CacheItem cache = activity.cacheService.getCacheItem(key);
								if (cache.downloaded) {
									boolean fileExists = (cachingEnabled && activity.cacheService != null
											&& cache.fileName != null && cache.fileName.length() > 0
											&& (new File(activity.cacheService
													.getLocalPath(cache.fileName))).exists());
									if (fileExists)
										continue;
									activity.cacheService.markDownloaded(key, false);
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (cachingEnabled && activity.cacheService != null
											&& cache.fileName != null && cache.fileName.length() > 0
											&& (new File(activity.cacheService
													.getLocalPath(cache.fileName))).exists());
									if (fileExists)
										activity.cacheService.markDownloaded(key, true);
									else
										activity.cacheService.setCacheStatus(key, CacheItem.CacheState.NONE);
								} else {
									continue;
								}
								changes = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return changes;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed here; a changed record triggers one
			// redraw of the whole list.
			Boolean changes = (Boolean)result;
			if (!isCancelled() && changes) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The title view is looked up lazily because onStop and playTrack null it.
	 */
	private void setStatusText(String text) {
		statusText = text;

			if (trackTitleView == null) {
				trackTitleView = (TextView) findViewById(R.id.track_title);
			}

			if (trackTitleView != null) {
				trackTitleView.setText(text);
			}
	}

	/**
	 * The playlist index is set first so the adapter and service agree on the row; play happens
	 * only when the adapter returns an item and the service is bound.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected sets audioService.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; get() yields the running instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist takes this one; when both are the same
				// playlist the activity adopts the service's instance, so the adapter shows the
				// service's current track and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Pending auto-play runs here when the service connects after the playlist was
				// ready.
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
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache at the shared file, then merges this screen's own cache file into
			// it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile(SHARED_CACHE_FILENAME);
			cacheService.mergeAndDelete("Audio573253_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty; example: title
	 * "Intro", artist "A", album "B" gives "Intro (A, B)", and a remote item adds a space and its
	 * uri. With no title the uri alone is used.
	 */
	private String describeItem(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String fullTitle = title;
				if (hasArtist || hasAlbum || hasYear) {
					fullTitle = title + " (";
					if (hasArtist) {
						fullTitle += artist;
						if (hasAlbum)
							fullTitle += ", " + album;
						if (hasYear)
							fullTitle += ", " + year;
					} else if (hasAlbum) {
						fullTitle += album;
						if (hasYear)
							fullTitle += ", " + year;
					} else if (hasYear) {
						fullTitle += year;
					}
					fullTitle += ")";
				}
				if (item.isRemote())
					trackInfo = ((fullTitle.length() > 0) ? fullTitle + " " : fullTitle) + item.uri;
				else
					trackInfo = fullTitle;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackInfo = item.uri;
			}
		}

		// The result is always wrapped in the listening-to string.
		trackInfo = getString(R.string.listening_to, trackInfo);

		return trackInfo;
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Shows the service's current position each run and reschedules itself every 1000 ms
			// while playing; a position of -1 shows "0:00".
			if (audioService != null) {
				if (progressBar != null) {
					int seconds = audioService.getCurrentPosition();
					if (seconds != -1) {
						progressBar.setProgress(seconds);
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.format(seconds));
					} else {
						progressBar.setProgress(seconds);
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True when the service holds this activity's playlist, whether or not it is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	void showTrackInfo(AudioItem item, DownloadResult result) {
		// The pending lookup is cleared at once so onSaveInstanceState no longer restarts it.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// The dialog work is posted because this method can be reached from a lookup callback
			// while dialog 3 is still up.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcast = "";
					// With a real result the title gains the song title after two line breaks, for
					// example "Radio", blank line, "Song", and the shoutcast section lists status,
					// listeners, peak, maximum and bitrate; artist, album and year are cleared.
					if (result != null && result != DownloadResult.empty()) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						String songTitle = result.getSongTitle();
						if (songTitle.length() > 0)
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						String statusText = getString(
								result.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						shoutcast = statusText + nl
								+ getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners)
								+ nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ nl + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ nl + getString(R.string.metadata_bitrate, result.bitrate);
					} else
						trackInfoTitle = item.title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag is set before showDialog so onPrepareDialog fills the views.
					showingTrackInfo = true;
					showDialog(2);
					setStatusText(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html) {
		// False for a null uri or one equal to lastBadHtml.
		boolean isNewHtml = (html != null && !html.equals(lastBadHtml));
		return isNewHtml;
	}

	/**
	 * One toast is reused, so quick repeated messages replace each other instead of queuing.
	 */
	private void showToast(String message) {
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
	 * OK and Cancel share one listener, which tells them apart by the button id passed to onClick.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Yields "soundboard_event".
	 */
	private static String getEventName() {
		String eventName = "Soundboard".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Codes 1 to 3 serve both as permission request codes and as sound type selectors; 50 marks
	 * the write-settings screen result.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Shared cache file name that each screen's own cache file is merged into.
	 */
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Preference file shared with the repeat mode key below; it differs from the per-activity
	 * preferences that hold the scroll row.
	 */
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void finishTrackInfoLoad() {
		pendingTask = null;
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
