/*
 * Runs a soundboard screen that lists a playlist of audio tracks and plays them through a bound
 * audio service. The service is controlled with intents, and it reports back through local
 * broadcasts that update the seek bar, the list rows and the status text. The track list is built
 * directly from resource arrays, or it comes from a playlist manager service that loads, expands
 * and saves it as JSON and announces each result to PlaylistManagerReceiver. Setting a track as a
 * ringtone, notification sound or alarm carries pendingType and pendingIndex through the
 * write-settings screen and the storage-permission prompt before setAsSound starts
 * SetRingtoneService. onStart binds the service and registers the receivers, and onStop undoes
 * both and saves the playlist.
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
 * The class is its own button click listener and also the adapter's item-click and context-menu
 * listener, so setupAdapter passes this to PlaylistAdapter three times.
 */
public class Audio269610 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;

	/**
	 * One ParentChecker is shared by all instances; isParentReachable asks it about the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent activity class names come from a string-array resource rather than
		// from code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio269610_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Local broadcasts stay inside the app process; this manager is created in onCreate so that
	 * onStart can register the three receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The list shown by the adapter and handed to the audio service; it is replaced by the
	 * manager's loaded or expanded playlist, or by the service's own copy when the service already
	 * holds the same playlist.
	 */
	private Playlist playlist;

	private PlaylistHolder playlistHolder;

	/**
	 * -1 means the theme colour is not resolved yet; onCreate resolves it once, and the share
	 * actions use it to look up the theme name.
	 */
	int themeResId = -1;

	/**
	 * Keeps the last toolbar swatch background; a swatch colour of -1 leaves the stored value
	 * unchanged.
	 */
	private int toolbarColor;

	/**
	 * The last error text shown in the track title view; it is saved in the instance state and
	 * shown again after recreation.
	 */
	private String statusText;

	/**
	 * onStop cancels and clears any running cache sync task so that it cannot post results to a
	 * stopped screen.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The sound type (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM) and the playlist
	 * index that wait for a permission; -1 means nothing is pending. They outlive the settings
	 * screen and the permission prompt, and are reset to -1 when the request is settled or
	 * refused.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The Toast is created lazily and then reused, so a new repeat-mode message replaces the text
	 * of the previous one instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * These views are looked up lazily on first use; onStop nulls the seek bar and the title view
	 * so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Flipped by blinkTimer on each tick to alternate the time label between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Second step of setting a sound, after the write-settings check: the external storage write
	 * permission. The choice is stored first because the system answer arrives later in
	 * onRequestPermissionsResult. pendingType doubles as the request code, so the answer maps
	 * straight back to the sound type. When the permission is already granted the type maps
	 * directly to a RingtoneManager constant, e.g. type 2 (REQUEST_NOTIFICATION) becomes
	 * TYPE_NOTIFICATION, and setAsSound runs at once.
	 */
	private void setSoundWithPermission(final int type, final int index)
	{
		this.pendingType = type;
		this.pendingIndex = index;

		final int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal, the user is shown an explanation before the system prompt
			// appears again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int resultCode)
					{
						switch (resultCode)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingType as the request code so that
								// onRequestPermissionsResult can switch on it.
								ActivityCompat.requestPermissions(Audio269610.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Cancel, or any button other than OK, abandons the pending choice.
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener()
				{
					// Dismissing the dialog with back also abandons the pending choice, so a stale
					// index cannot be applied later.
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio269610.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.pendingType);
			}
		}
		else
		{
			// A type other than 1 to 3 sets nothing, but the pending values are still cleared
			// below.
			switch (type)
			{
				case REQUEST_RINGTONE:
					this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	/**
	 * A negative index, such as RecyclerView's NO_POSITION of -1, is ignored; otherwise the track
	 * plays and a Play event is logged.
	 */
	@Override
	public void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		this.playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio269610");
	}

	/**
	 * Restores the saved state and then decides where the playlist comes from. If the manager is
	 * busy, the activity waits for its broadcast. If the list is expandable, a load request goes
	 * to the manager. Otherwise the playlist is built from resources and the adapter is set up at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio269610_activity_title);

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// The theme colour is resolved only once per instance.
		if (this.themeResId == -1)
		{
			this.themeResId = ThemeHelper.getThemeColor(this);
		}

		// True when the info dialog was open or a lookup was still running; either case makes the
		// playlist load request use a maximum age of 0.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoShowing = wasShowingTrackInfo;
			// The key spelling must match the one used in onSaveInstanceState, or the value is
			// lost.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A lookup that was running is restored here so that preparing DIALOG_GET_TRACK_INFO
			// can start it again.
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
			{
				wasShowingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setStatusText(this.statusText);
			}
			// refreshActive means the refresh progress should start once the refresh menu item
			// exists.
			this.refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1 means no autoplay; the value is used once, either when the service connects or
			// when setupAdapter runs with a bound service.
			this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.needsRefresh = false;
		// While the manager is loading or expanding, no new request is sent; the list arrives
		// through PlaylistManagerReceiver.
		if (!Audio269610_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269610_track_types, R.array.Audio269610_track_files);
			if (this.playlistExpandable)
			{
				this.refreshAvailable = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. It is sent to the manager as the
				// maximum age of the saved playlist, and is replaced by 0 when track info was
				// showing.
				long maxAge = 86400000L;
				if (this.trackInfoShowing || wasShowingTrackInfo)
				{
					maxAge = 0;
				}
				this.startPlaylistLoad(maxAge);
			}
			else
			{
				// A playlist that does not need expanding is built in place from the resource
				// arrays, so no broadcast is awaited and the adapter can be set up immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269610/playlist_37";
				expander = expander.addTracks(this, R.array.Audio269610_track_files, R.array.Audio269610_track_titles,
					R.array.Audio269610_track_descriptions, R.array.Audio269610_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = this.currentShuffleMode();
				expander.repeatMode = this.currentRepeatMode();
				expander.className = this.getClass().getName();
				this.playlist = expander.build();
				this.setupAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they were already
			// restored from the saved state.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269610_track_types, R.array.Audio269610_track_files);
				this.refreshAvailable = this.playlistExpandable;
			}
			if (Audio269610_PlaylistManager.isExpanding(this))
			{
				// The menu may not exist yet, in which case startRefreshAnimation only records
				// refreshActive and onCreateOptionsMenu starts the progress later.
				this.startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// The starting rotation lets onPause tell a rotation apart from actually leaving the
			// screen.
			this.initialRotation = display.getRotation();
		}
	}

	/**
	 * Every key written here is read back in onCreate. The scroll offset of the info dialog is
	 * read from its live view only while the dialog is showing; otherwise no offset is written,
	 * and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		if (this.trackInfoShowing && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshActive);
		outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * A swatch background of -1 means no colour was extracted, so the stored colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private int flagsA = -536870913;
	private int flagsB = -536870913;

	/**
	 * Binds the audio service and registers the local receivers. The bound and binding flags stop
	 * a second bind while one is pending, and each receiver is registered only while its field is
	 * null. onStop clears the flags and nulls the receivers, so every start and stop pair binds
	 * and registers exactly once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.audioServiceBound && !this.audioServiceBinding)
		{
			this.audioServiceBinding = true;
			Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
			// Player type 1 is the same value this class puts in every play request and assigns to
			// audioService.playerType.
			intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			// Playback broadcasts from the audio service; AudioServiceReceiver sorts them by
			// action.
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			// Outcome broadcasts from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			// Playlist manager results; each action is handled in PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * The share action is shown only when showShareAction is set, and it starts false. The refresh
	 * item is kept only when refreshAvailable is set, and it is stored so that the refresh
	 * animation methods can expand or collapse its action view. If progress was asked for before
	 * the menu existed, it starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			// Also replaces the share icon with the black 24dp drawable.
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.refreshAvailable)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the repeat submenu entry that matches the current mode; OFF, and any mode not listed,
	 * selects repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.RepeatMode repeatMode;

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				repeatMode = this.currentRepeatMode();

				MenuItem modeItem;
				int selectId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						selectId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				modeItem = subMenu.findItem(selectId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the activity's managed dialogs. The info dialog keeps its inflated view in
	 * trackInfoView so that onPrepareDialog and onSaveInstanceState can reach it. OK and cancel
	 * both clear trackInfoShowing so that the dialog is not restored later. The progress dialog is
	 * indeterminate, and cancelling it stops the lookup task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Audio269610.this.trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							Audio269610.this.trackInfoShowing = false;
						}
					})
					.create();
				dialog = alertDialog;
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Removing the dialog, rather than only dismissing it, makes the next
							// showDialog build a new progress dialog.
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button code it receives;
	 * a back press goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		alertDialog.show();
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the lookup behind the progress
	 * dialog. The info dialog is filled only while trackInfoShowing is set and its view exists.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				if (this.trackInfoShowing && this.trackInfoView != null)
				{
					View heading;
					View line;
					TextView tv;

					// An empty or missing title falls back to the track_has_no_title string.
					tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle :
							this.getString(R.string.track_has_no_title));
					}

					// Each optional section (artist, album, year, shoutcast, description) has a
					// heading, a divider and a text view. The whole section is shown only when its
					// text is non-empty; otherwise all three are GONE.
					heading = this.trackInfoView.findViewById(R.id.artist_heading);
					line = this.trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, so it runs
							// after this prepare call has returned and the new text has been set.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio269610.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the lookup for pendingTrackInfoItem. A live stream is queried with
			// StreamInfoTask, except when its URI equals lastBadHtml, in which case the info is
			// shown at once with an empty result. Other tracks are read from an asset descriptor
			// or through StreamTrackInfoTask. A null item only dismisses the progress dialog.
			case DIALOG_GET_TRACK_INFO:
			{
				final AudioItem item = this.pendingTrackInfoItem;
				if (item != null)
				{
					final Handler handler = this.handler;
					if (item.type.isLiveStream())
					{
						// isNewBadHtml is true for a non-null URI that differs from lastBadHtml.
						if (this.isNewBadHtml(item.uri))
						{
							this.pendingTrackInfoItem = item;
							Downloader.DownloadListener listener = new Audio269610TrackDownloadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							this.trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							this.showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						this.pendingTrackInfoItem = item;
						TrackInfoCallback fileListener = new Audio269610TrackInfoLoadedCallback(this, item);
						// Assets are opened by file descriptor; the playlist folder is prepended
						// when it is set, e.g. folder "sounds" and URI "a.mp3" give
						// "sounds/a.mp3".
						if (item.isAsset())
						{
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
							this.trackInfoTask = assetTask;
							try
							{
								String assetFile = item.uri;
								String folder = this.playlist.folder;
								if (folder != null && !"".equals(folder))
								{
									assetFile = folder + "/" + assetFile;
								}
								assetTask.execute(this.getAssets().openFd(assetFile));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								this.trackInfoTask = null;
								this.pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Audio269610.this.removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							StreamTrackInfoTask streamTask = new StreamTrackInfoTask(fileListener);
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Audio269610.this.removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * handled starts true; cases that cannot act set it false so that the item goes on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved before the playlist is replaced; setupAdapter
				// restores it once the expanded list arrives.
				this.saveScrollPosition();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio269610");
				break;
			// The share text is taken from the first source that gives text: the service's
			// now-playing text, unless it equals the no_track placeholder, followed by the item
			// URI when the item is remote; otherwise the local playlist's current item; otherwise
			// the theme name inside the listening_to string.
			case R.id.share:
			{
				StringBuilder shareText = new StringBuilder();
				if (this.audioService != null && this.audioService.isActive())
				{
					String trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 &&
						!trackName.equals(this.getString(R.string.no_track)))
					{
						shareText.append(this.getString(R.string.listening_to, trackName));
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						int s1 = shareText.length();
						if (s1 > 0)
						{
							shareText.append(" ");
						}
						shareText.append(currentItem.uri);
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					shareText.append(this.buildNowPlayingText(this.playlist.getCurrentItem()));
				}
				if (shareText.length() == 0)
				{
					String themeName = ThemeHelper.getThemeName(this, this.themeResId);
					shareText.append(this.getString(R.string.listening_to, themeName));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
				this.startActivity(shareIntent);
				break;
			}
			// Shows only a no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			// The repeat entries work only with a playlist; without one they go on to super. A
			// null message means no toast is shown.
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			default:
				handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and to the playlist, then persists it. The mode is stored by
	 * enum name under REPEAT_MODE, because loadRepeatMode reads it back with valueOf. commit
	 * writes synchronously, so a following read sees the new value. The toast appears only for a
	 * non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(newRepeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences settings = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (this.toast == null)
				{
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null)
				{
					this.toast.setText(message);
					this.toast.show();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The check is by string equality against the last URI marked as bad; null never counts as
	 * new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Stops playback when the activity pauses while playing, unless the display rotation differs
	 * from the one recorded in onCreate. For example, created at rotation 0 and paused at rotation
	 * 1 leaves playback running. retainingInstance is cleared here;
	 * onRetainCustomNonConfigurationInstance sets it again during a configuration change, after
	 * onPause and before onDestroy.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (this.audioService != null && this.audioService.isPlaying())
		{
			WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null)
			{
				int rotation = display.getRotation();
				if (this.initialRotation == rotation)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
		}

		this.saveScrollPosition();
		this.retainingInstance = false;
	}

	/**
	 * Returning to an expandable playlist checks the manager's saved status: EXPANDED expands
	 * again, SAVED reloads with the one-day maximum age, and any other status leaves the list as
	 * it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio269610_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				this.startPlaylistLoad(maxAge);
			}
		}
	}

	/**
	 * Stops playback unless the activity is being recreated for a configuration change. It also
	 * cancels any running lookup and drops the service reference before the superclass tears the
	 * activity down.
	 */
	@Override
	public void onDestroy()
	{
		if (this.audioService != null && !this.retainingInstance)
		{
			if (this.audioService.isPlaying())
			{
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}

		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The
	 * service is unbound only when bound, and both flags are cleared so that the next onStart
	 * binds again. The receivers are unregistered and nulled so that onStart registers them
	 * afresh.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
			if (!Audio269610_PlaylistManager.isSavingOrExpanding(this))
			{
				this.savePlaylist();
			}
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.audioServiceBound)
		{
			this.unbindService(this.playerConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * REQUEST_WRITE_SETTINGS returns from the system settings screen opened by
	 * requestWriteSettingsAndSet. With the setting granted and a choice still pending, the flow
	 * moves on to the storage permission step; otherwise the choice is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (this.pendingType != -1 && this.pendingIndex != -1)
					{
						this.setSoundWithPermission(this.pendingType, this.pendingIndex);
					}
				}
				else
				{
					this.pendingType = -1;
					this.pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Leaving through the home button or a similar action stops playback, unless a configuration
	 * change is retaining the instance.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (this.audioService != null && !this.retainingInstance)
		{
			if (this.audioService.isPlaying())
			{
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
	}

	/**
	 * Marks the coming destroy as part of a configuration change, so that onDestroy keeps playback
	 * running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On connection the service gets this playlist if it holds none. If it already holds the same
	 * playlist, the activity adopts the service's copy and gives it to the adapter, so the rows
	 * show the service's position. A different playlist in the service is left alone. A pending
	 * autoplay track is then played and consumed, or track 0 is played when needsRefresh is set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			audioServiceBound = true;
			updateTrackDisplay();
			if (playlist != null && audioService != null)
			{
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist == null || existingPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(updateCacheDisplay());
				}
				else
				{
					if (playlist.isSamePlaylist(existingPlaylist))
					{
						playlist = existingPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(updateCacheDisplay());
						updateCacheDisplay();
						PlaylistAdapter pAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (pAdapter != null)
						{
							pAdapter.setPlaylist(existingPlaylist);
						}
					}
				}
				updateCacheDisplay();

				if (pendingAutoPlayTrack >= 0)
				{
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					needsRefresh = false;
				}
				else if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * On connection the service selects audio_cache.dat as its current file and is given this
	 * activity's own cache file name for mergeAndDelete. On disconnection the bound flag and
	 * playlistHolder are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			final String SAVE_FILE = "Audio269610_cache.dat";
			cacheService.mergeAndDelete(SAVE_FILE);
			updateCacheDisplay();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			playlistHolder = null;
			updateCacheDisplay();
		}
	};

	// Toggles the visibility of the current time text on each tick.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and the time label, then reposts itself after
	 * 1000 ms while the service is playing; once playback stops, the chain ends. A position of -1
	 * shows "0:00". Without a seek bar it calls updateTrackDisplay instead.
	 */
	private Runnable seekRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekRunnable, 1000L);
					}
					return;
				}
				updateTrackDisplay();
			}
		}
	};

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist.
	 * STATE_CHANGED redraws the rows. POSITION_CHANGED sets the seek bar's maximum from the
	 * service duration and its progress from the extra. ERROR shows the message as status text.
	 * TRACK_CHANGED matches no branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null) {
					// The seek bar may have been nulled by onStop, so it is looked up again before
					// use.
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					updateTrackDisplay();
				}
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				updateNowPlayingText();
			}
			else if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The result is about identity, not audio state: it is true whenever the service holds the
	 * same playlist as this activity, even if playback is stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * audioServiceBinding stays true from the bind request until onStop unbinds, which keeps
	 * onStart and playTrack from binding twice.
	 */
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	private boolean canWriteSettings()
	{
		// Before API 23 (M) apps cannot be refused this setting at run time, so it is treated as
		// granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, for example a
	 * Wi-Fi-only tablet, returns false. That hides the ringtone menu entry and makes setAsSound
	 * refuse ringtones.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the title followed by whichever of artist, album and year are non-empty, in brackets
	 * and separated by commas; for example title "Intro", no artist, album "Best" and year "2"
	 * give "Intro (Best, 2)". A remote item also gets its URI after a space. An item without a
	 * title uses its URI alone. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				nowPlaying = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				if (item != null && item.uri != null && item.uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		String nowPlayingMessage = getString(R.string.listening_to, nowPlaying);
		return nowPlayingMessage;
	}

	private static boolean updateTrackDisplay()
	{
		return false;
	}

	private static boolean updateNowPlayingText()
	{
		return false;
	}

	private static boolean updateCacheDisplay()
	{
		return false;
	}

	private static boolean updatePlaylistDisplay()
	{
		return false;
	}

	/**
	 * The label is looked up on first use and is skipped when the layout has no time_current view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name; the service turns the name into a local
	 * path, which is then checked on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * is invalid, the item is a live stream, or a ringtone is asked for on a device without a
	 * phone. Otherwise the item, the playlist folder and the RingtoneManager type go to
	 * SetRingtoneService, whose outcome is broadcast back.
	 */
	private void setAsSound(final int itemIndex, final int type)
	{
		if (isExternalStorageMounted())
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex))
				{
					item = this.playlist.getItem(itemIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!this.hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(final int type)
	{
		int stringResId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(stringResId);
	}

	/**
	 * These flags choose which per-track context menu entries appear; sharing starts disabled.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = false;
	private boolean showShareAction = false;

	/**
	 * Each entry uses the action code as its group id and the playlist index as its item id, and
	 * onContextItemSelected reads both back. For example, choosing the notification entry on row 5
	 * gives group 2 and item 5. The ringtone entry needs both showRingtone and a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex))
		{
			AudioItem item = this.playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtone)
			{
				if (this.hasCellularPhone())
				{
					menu.add(REQUEST_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.showNotification)
			{
				menu.add(REQUEST_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarm)
			{
				menu.add(REQUEST_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShare)
			{
				menu.add(MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the playlist index and the group id carries the action; an id of -1 goes
	 * straight to super. The three sound types first need permission to write system settings on
	 * API 23 and later, then the storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			boolean ensureVisible = false;
			final int selectedItemId = item.getGroupId();
			switch (selectedItemId)
			{
				case REQUEST_RINGTONE:
					if (this.showRingtone)
					{
						if (this.canWriteSettings())
						{
							this.setSoundWithPermission(REQUEST_RINGTONE, itemIndex);
						}
						else
						{
							this.requestWriteSettingsAndSet(REQUEST_RINGTONE, itemIndex);
						}
					}
					break;
				case REQUEST_NOTIFICATION:
					if (this.showNotification)
					{
						if (this.canWriteSettings())
						{
							this.setSoundWithPermission(REQUEST_NOTIFICATION, itemIndex);
						}
						else
						{
							this.requestWriteSettingsAndSet(REQUEST_NOTIFICATION, itemIndex);
						}
					}
					break;
				case REQUEST_ALARM:
					if (this.showAlarm)
					{
						if (this.canWriteSettings())
						{
							this.setSoundWithPermission(REQUEST_ALARM, itemIndex);
						}
						else
						{
							this.requestWriteSettingsAndSet(REQUEST_ALARM, itemIndex);
						}
					}
					break;
				// Builds the share text from the chosen track, not the one currently playing.
				case MENU_SHARE:
					if (this.showShare)
					{
						Intent shareIntent = null;
						if (this.playlist != null)
						{
							AudioItem playlistItem = this.playlist.getItem(itemIndex);
							if (playlistItem != null)
							{
								String nowPlayingMessage = this.buildNowPlayingText(playlistItem);
								if (nowPlayingMessage.length() == 0)
								{
									nowPlayingMessage = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// lookup.
				case PLAYLIST_CONTEXT_ITEM_INFO:
					if (this.playlist != null)
					{
						AudioItem playlistItem = this.playlist.getItem(itemIndex);
						if (playlistItem != null)
						{
							this.pendingTrackInfoItem = playlistItem;
							this.showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case PLAYLIST_CONTEXT_ITEM_PLAY:
				case PLAYLIST_CONTEXT_ITEM_PLAY_STREAM:
					this.playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269610");
					break;
				// Pause and stop act only when the service holds this playlist and the index is
				// playable; autoplay is turned off first so that playback does not resume on its
				// own.
				case PLAYLIST_CONTEXT_ITEM_PAUSE:
					if (this.audioService != null && this.playlist != null)
					{
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemIndex))
						{
							this.audioService.playerType = 1;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case PLAYLIST_CONTEXT_ITEM_STOP:
					if (this.audioService != null && this.playlist != null)
					{
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemIndex))
						{
							this.audioService.playerType = 1;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case PLAYLIST_CONTEXT_ITEM_STOP_CACHING:
					if (this.playlist != null && this.cacheService != null)
					{
						AudioItem contextItem = this.playlist.getItem(itemIndex);
						if (contextItem != null)
						{
							this.cacheService.cancelDownload(contextItem.uri);
						}
					}
					break;
				// Uses the bound cache service directly when available; otherwise a DOWNLOAD
				// intent with AUTOPLAY false starts AudioCacheService.
				case PLAYLIST_CONTEXT_ITEM_DOWNLOAD:
					if (this.playlist != null)
					{
						AudioItem contextItem = this.playlist.getItem(itemIndex);
						if (contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream())
						{
							Intent intent = null;
							if (this.cacheService == null)
							{
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", contextItem.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
								this.startService(intent);
							}
							else
							{
								this.cacheService.download(contextItem.uri);
							}
						}
					}
					break;
				// Downloads the track and prepares playback for when it finishes. A PendingIntent
				// is built to start AudioService's PLAY action with the track index, playlist id,
				// manager prefix and title, plus a nested PendingIntent that reloads the saved
				// playlist JSON. Each PendingIntent gets a fresh request code from IdGenerator, so
				// it is not merged with an earlier one that has an equal intent. The cache
				// service, or a DOWNLOAD intent, receives it to run after the download.
				case PLAYLIST_CONTEXT_ITEM_DOWNLOAD_AND_PLAY:
					if (this.playlist != null)
					{
						AudioItem contextItem = this.playlist.getItem(itemIndex);
						if (contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream())
						{
							Intent intent;
							int requestCode = IdGenerator.nextId();
							Playlist playlistWithCacheState = this.playlist;
							String title = contextItem.title;
							Intent autoplayIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemIndex);
							autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

							if (playlistWithCacheState != null)
							{
								autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlistWithCacheState.id);
							}
							autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269610_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
							}

							Intent loadIntent = Audio269610_PlaylistManager.createLoadIntent(this, "Audio269610_playlist.json");
							autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

							PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
							if (autoplayPendingIntent != null)
							{
								if (this.cacheService != null)
								{
									this.cacheService.startDownload(contextItem.uri, false, true, autoplayPendingIntent);
								}
								else
								{
									intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", contextItem.uri);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
									this.startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Soundboard", "Play", "Audio269610");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// When the service holds this playlist and the index is playable, playback seeks
				// to 0; the cached progress is reset in either case. The list is redrawn only when
				// something was reset.
				case PLAYLIST_CONTEXT_ITEM_RESET:
					if (this.audioService != null && this.playlist != null)
					{
						boolean active = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemIndex);
						if (active)
						{
							this.audioService.playerType = 1;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null)
							{
								this.cacheService.setCacheProgress(this.playlist.getUri(itemIndex), 0);
							}
							ensureVisible = true;
						}
						else
						{
							if (this.cacheService != null)
							{
								this.cacheService.setCacheProgress(this.playlist.getUri(itemIndex), 0);
								ensureVisible = true;
							}
						}
						if (ensureVisible)
						{
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Uses the bound cache service directly when available; otherwise a DELETE intent
				// starts AudioCacheService.
				case PLAYLIST_CONTEXT_ITEM_DELETE_CACHE:
					if (this.playlist != null)
					{
						AudioItem contextItem = this.playlist.getItem(itemIndex);
						if (contextItem != null)
						{
							Intent intent = null;
							if (this.cacheService == null)
							{
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", contextItem.uri);
								this.startService(intent);
							}
							else
							{
								this.cacheService.deleteCache(contextItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else
			return super.onContextItemSelected(item);
	}

	/**
	 * First step of setting a sound on API 23 and later. The choice is stored, and OK opens the
	 * system screen that lets this package modify system settings. The result returns to
	 * onActivityResult as request code 50. Cancel or back clears the choice.
	 */
	private void requestWriteSettingsAndSet(int type, final int index)
	{
		this.pendingType = type;
		this.pendingIndex = index;

		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int resultCode)
			{
				switch (resultCode)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
						Audio269610.this.startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * The request code is the pendingType sent from setSoundWithPermission. A grant applies the
	 * sound to pendingIndex. An empty result array, which the system delivers when the prompt is
	 * interrupted, is treated as a refusal. The pending values are cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
		final int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only the fully mounted, writable state counts; read-only and absent storage both return
		// false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Values shown by the info dialog. They are kept in fields and in the saved state so that an
	 * open dialog can be rebuilt after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null while the menu is not created or the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress is requested before the menu item exists, and cleared when the progress
	 * starts or stops.
	 */
	private boolean refreshActive;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean refreshAvailable;

	// Context menu group ids; the first three double as permission request codes.
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * Further context menu group ids, matched in onContextItemSelected.
	 */
	private static final int PLAYLIST_CONTEXT_ITEM_INFO = 6;
	private static final int PLAYLIST_CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int PLAYLIST_CONTEXT_ITEM_DOWNLOAD = 12;
	private static final int PLAYLIST_CONTEXT_ITEM_STOP_CACHING = 13;
	private static final int PLAYLIST_CONTEXT_ITEM_PLAY = 14;
	private static final int PLAYLIST_CONTEXT_ITEM_PLAY_STREAM = 15;
	private static final int PLAYLIST_CONTEXT_ITEM_PAUSE = 16;
	private static final int PLAYLIST_CONTEXT_ITEM_STOP = 17;
	private static final int PLAYLIST_CONTEXT_ITEM_RESET = 18;
	private static final int PLAYLIST_CONTEXT_ITEM_DELETE_CACHE = 19;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Play hands this playlist to the service and starts at the playlist's current index, or 0
	 * with no playlist. Previous and next go through the service when it holds this playlist;
	 * otherwise they only move the local playlist cursor and redraw the rows. The repeat button
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 1;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = 0;
					if (this.playlist != null)
					{
						trackIndex = this.playlist.getCurrentIndex();
					}
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269610");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				if (this.isPlaylistPlaying())
				{
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (this.isPlaylistPlaying())
				{
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();
				Playlist.ShuffleMode newShuffleMode;
				String message;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = this.getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = this.currentRepeatMode();
				Playlist.RepeatMode newRepeatMode;
				String message;
				switch (repeatMode)
				{
					case OFF:
						newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = this.getString(R.string.repeating_current_song);
						this.setRepeatMode(newRepeatMode, message);
						break;
					case ONE_TRACK:
						newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = this.getString(R.string.repeating_all_songs);
						this.setRepeatMode(newRepeatMode, message);
						break;
					case ALL_TRACKS:
						newRepeatMode = Playlist.RepeatMode.OFF;
						message = this.getString(R.string.repeat_is_off);
						this.setRepeatMode(newRepeatMode, message);
						break;
					default:
						break;
				}
			}
		}
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The stored preference wins; the playlist's mode, then the service's, then OFF are used only
	 * when loadRepeatMode yields null.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		repeatMode = this.loadRepeatMode();
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * An unset preference gives OFF. valueOf throws IllegalArgumentException for a stored string
	 * that is not a RepeatMode name, so only setRepeatMode should write this key.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row under listIndex in this activity's private preferences;
	 * NO_POSITION, as with an empty list, is stored as 0.
	 */
	private void saveScrollPosition()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored row, or to the top when nothing was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as its listeners and the row layout;
	 * later calls only swap the playlist in. A pending autoplay, or needsRefresh with track 0,
	 * starts playback only when the service is stopped, or paused on a different playlist, so a
	 * paused track of the same playlist is not restarted. The pending value is consumed either
	 * way.
	 */
	private void setupAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}
		final RecyclerView.Adapter existingAdapter = this.recyclerView.getAdapter();
		if (existingAdapter == null)
		{
			final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269610);
			this.recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter pAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (pAdapter != null)
			{
				pAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreScrollPosition();
		if (this.playlist != null && this.audioService != null)
		{
			if (this.pendingAutoPlayTrack >= 0)
			{
				boolean playListMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playListMatches))
				{
					this.playTrack(this.pendingAutoPlayTrack);
				}
				this.pendingAutoPlayTrack = -1;
				this.needsRefresh = false;
			}
			else if (this.needsRefresh)
			{
				boolean playListMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playListMatches))
				{
					this.playTrack(0);
				}
				this.needsRefresh = false;
			}
		}
	}

	// Hands the freshly loaded playlist to the player, carrying over the track that is currently playing.
	private void setLoadedPlaylistRefresh(Playlist loaded)
	{
		if (this.audioService != null && loaded != null)
		{
			Playlist current = this.audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match the activity's, it must at least be
				// the same playlist as the loaded one; otherwise the service is left untouched.
				if (!current.matches(this.playlist))
				{
					if (!current.isSamePlaylist(loaded))
					{
						return;
					}
					// The service's current index is kept when it still points at the playing
					// item. Otherwise the playing item is searched in the loaded list, first as an
					// item and then by URI; for example, an item moved from index 3 to 5 resumes
					// at index 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loaded.indexOf(currentItem);
							if (index == -1)
							{
								index = loaded.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}
				// The playback state is copied so that the new playlist shows the same playing,
				// paused or stopped status.
				loaded.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(loaded);
			this.audioService.playerType = 1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateCacheDisplay();
		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's result, reapply the current
	 * repeat and shuffle modes, pass it to the service and rebuild the adapter. Only LOADED saves
	 * afterwards, since the expand request already asks the manager to save. NOT_LOADED falls back
	 * to expanding from resources. An ERROR with ERROR_EXPANDING stops the progress.
	 * PLAYLIST_SAVED triggers nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is swapped: true when the service holds no playlist
				// or the old one, and false without a service.
				boolean playListMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loaded = Audio269610_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setLoadedPlaylistRefresh(playlist);
					setupAdapter();
					savePlaylist();

					if (playListMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updatePlaylistDisplay();
					updateTrackDisplay();
					updateCacheDisplay();
				}
			}
			else if ("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playListMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loaded = Audio269610_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setLoadedPlaylistRefresh(playlist);
					setupAdapter();
					if (playListMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updateCacheDisplay();
				}
				stopRefreshAnimation();
			}
			else if (!"com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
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
	 * Asks the manager to read the saved JSON; the answer arrives as a LOADED or NOT_LOADED
	 * broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.action.LOAD", null, this, Audio269610_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269610_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	// Starts the refresh progress on the menu item, or remembers to start it once the menu item exists.
	private void startRefreshAnimation()
	{
		boolean startWhenReady;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startWhenReady = false;
		}
		else
		{
			startWhenReady = true;
		}
		this.refreshActive = startWhenReady;
	}

	/**
	 * Collapses the progress view when the menu item exists, and in every case clears the request
	 * to start it later.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshActive = false;
	}

	/**
	 * Hands the manager a playlist that carries the id, source, modes and class name but no
	 * tracks; unlike onCreate, addTracks is not called. The resource array ids travel in the
	 * intent so the manager can fill the list, and SAVE_AFTER_EXPANDING makes it write the JSON.
	 * The progress runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269610_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269610/playlist_37";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = this.currentShuffleMode();
		expander.repeatMode = this.currentRepeatMode();
		expander.className = this.getClass().getName();
		Playlist extractPlaylist = expander.build();
		Audio269610_PlaylistManager.setLoadedPlaylist(extractPlaylist);

		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269610_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269610_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269610_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269610_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269610_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		this.startRefreshAnimation();
	}

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause; it keeps
	 * onDestroy and onUserLeaveHint from stopping playback.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track list comes from the playlist manager rather than being built directly
	 * from the resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;

	/**
	 * The playlist goes to the manager through its static loaded-playlist slot, not through the
	 * intent; only the file name travels as an extra.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269610.PlaylistManager.action.SAVE", null, this, Audio269610_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269610_playlist.json");
		Audio269610_PlaylistManager.setLoadedPlaylist(playlist);
		this.startService(intent);
	}

	private static String getEventName()
	{
		// Lower-cases the fixed type name, giving "soundboard_event".
		return ("Soundboard").toLowerCase() + "_event";
	}

	/**
	 * Non-null while a track info lookup is wanted or running; it is saved so that the lookup can
	 * restart after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a value written on one thread is seen by reads on any other.
	 */
	volatile String lastBadHtml;
	boolean trackInfoShowing;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private int pendingAutoPlayTrack = -1;

	/**
	 * Stores the text for the saved state, then shows it in the track title view, which is looked
	 * up again if onStop or playTrack cleared it.
	 */
	private void setStatusText(String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Created with the instance, so it posts to the thread that constructed the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int initialRotation = -1;

	/**
	 * Moves the playlist cursor, then plays only if the adapter returns an item and the service is
	 * known; otherwise nothing starts. Autoplay is turned off, and a PLAY intent carries the
	 * index. If the service is not bound, the same intent is also used to bind it.
	 */
	private void playTrack(int trackIndex)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

			this.trackTitleView = null;

			if (!this.audioServiceBound)
			{
				this.audioServiceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Clears the lookup state, then posts the dialog work to the handler. A live-stream result
	 * adds its song title after a blank line and builds the shoutcast block: online or offline,
	 * current and unique listeners, peak, maximum and bitrate. An empty result shows only the item
	 * title. Artist, album and year are cleared, and the scroll offset is reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult downloadResult)
	{
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio269610.this.removeDialog(DIALOG_GET_TRACK_INFO);

					String title;
					String shoutcast;
					// The comparison is by reference against the shared empty result returned by
					// DownloadResult.empty().
					if (downloadResult != null && downloadResult != DownloadResult.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (downloadResult.getSongTitle().length() > 0)
						{
							title = item.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
						}
						else
						{
							title = item.title;
						}
						shoutcast =
							Audio269610.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							Audio269610.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator +
							Audio269610.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator +
							Audio269610.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator +
							Audio269610.this.getString(R.string.metadata_bitrate, downloadResult.bitrate);
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}
					Audio269610.this.trackInfoTitle = title;
					Audio269610.this.trackInfoShoutcast = shoutcast;
					Audio269610.this.trackInfoArtist = "";
					Audio269610.this.trackInfoAlbum = "";
					Audio269610.this.trackInfoYear = "";
					Audio269610.this.trackInfoDescription = item.description;
					Audio269610.this.trackInfoScrollY = 0;

					Audio269610.this.trackInfoShowing = true;
					Audio269610.this.showDialog(DIALOG_SHOW_TRACK_INFO);

					Audio269610.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Managed dialog ids, used with showDialog and removeDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Brings the cache state of each playlist item in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		Audio269610 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Returns true when any cache entry changed, so that onPostExecute redraws the list;
			// without a playlist or cache service it returns false.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean storageAvailable = CachePreferences.isStorageAvailable();
				boolean canDownload = CachePreferences.isAutoDownloadEnabled();
				// With a player, each entry is reconciled with the disk and with playback. A
				// downloaded flag whose file is gone is cleared, and a DOWNLOADED state is
				// confirmed or reset to NONE. Queued items are downloaded when auto-download is
				// on. PLAYING or STREAMING on a non-current item becomes STOPPED, and the current
				// item is set to STREAMING, PLAYING or PAUSED.
				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used as the
					// comparison item, and the current-item updates below are skipped because
					// playlistPlaying is false.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isInCache(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.markDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.markDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent))
								{
									activity.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistPlaying && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player, only the file checks are done; the continue statements
					// skip entries that already agree with the disk, so changed is set only when
					// something was corrected.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.isInCache(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.markDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.markDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void finishTrackInfoLoad()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Drops the built track-info dialog, so the next showDialog builds its views from the current
	 * fields.
	 */
	void refreshTrackInfoViews()
	{
		removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
}
