/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio playback
 * service and reflects playback back into the list, seek bar and title. The playlist is either
 * built directly from resource arrays or loaded and expanded by a separate playlist manager
 * service, which reports back through local broadcasts handled by PlaylistManagerReceiver.
 * Playback commands go to the service as intents, and progress and state changes come back through
 * AudioServiceReceiver, which acts only while the service holds this screen's playlist. Row
 * context menus set a track as ringtone, notification or alarm sound, share it, download it or
 * show a track info dialog. Setting a sound chains a write-settings check, a storage permission
 * request and a ringtone service, carrying the choice in pendingRequestCode and pendingTrackIndex.
 * The service is bound and the receivers registered in onStart, and all are released in onStop.
 */
package com.dranenix.voicesofmlbb;

import android.annotation.SuppressLint;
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
 * Screen activity that also serves as the click listener for its transport buttons, for playlist
 * rows and for row context menus, so PlaylistAdapter calls straight back into onItemClick and
 * onCreateItemContextMenu.
 */
@SuppressWarnings("ALL")
public class Audio461396 extends AndromoActivity
	implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it about this activity with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker appChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text put in the title view; kept so it can be saved in instance state and shown again
	 * by onCreate after recreation.
	 */
	private String statusText;
	/**
	 * Filled only when the binding connects, and dropped in onDestroy; binding is asynchronous, so
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheServiceConnection; while cacheService is null, the download, delete and cancel
	 * actions fall back to starting the cache service with an intent, or do nothing in the cancel
	 * case.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * A non-null receiver means it is registered with broadcastManager; onStart registers only
	 * when the field is null and onStop unregisters and nulls it, so a receiver is never
	 * registered twice.
	 */
	private Audio461396.SetRingtoneReceiver ringtoneReceiver;
	private Audio461396.PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text; saved across recreation and reset to 0 whenever new
	 * info is shown so the dialog opens at its top.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown in the track info dialog; they are saved in instance state so a dialog that was
	 * open can be rebuilt with the same content after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being looked up; non-null from the Track info menu choice until the
	 * result arrives or the lookup fails, and saved as a parcel so the lookup restarts after
	 * recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info lookup; cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a value set off the main thread is seen by the main thread; isNewHtml compares a
	 * uri against it and it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need the playlist manager; it decides between loading and
	 * building the playlist in onCreate and whether onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 plays once both the service and the list are ready; whichever of the
	 * service connection or refreshList runs the check clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
	 * before onDestroy, and cleared in onPause; onDestroy and onUserLeaveHint stop playback only
	 * while it is false.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item from the options menu; null before the menu exists or when refresh
	 * was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred request to show refresh progress, raised when showRefreshAction runs before the
	 * menu item exists and acted on by onCreateOptionsMenu.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should show its content; onPrepareDialog fills the views
	 * only when it is set, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows; it can be replaced by the service's copy on connection or by
	 * a freshly loaded or expanded one from the manager.
	 */
	private Playlist playlist;
	private PlaylistHolder playlistListener;

	/**
	 * Views looked up lazily with findViewById; onStop nulls the seek bar and title so the next
	 * use finds them again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private int toolbarColor;

	/**
	 * -1 means not read yet; onCreate fills it from the theme, and the share fallback passes it to
	 * ThemeHelper.getThemeName.
	 */
	private int accentColor = -1;
	/**
	 * Request code and row index of a ringtone action waiting on a permission step; -1 means none,
	 * and every path through the dialogs, the settings screen and the permission result ends by
	 * setting both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType repeatMode = PlayerType.STREAM;
	private Toast toast = null;
	private int lastSeekPosition = -0x20000001;
	private int savedProgress = -0x20000001;

	/**
	 * Guard pair against binding twice: serviceStarting is raised before bindService and, like
	 * serviceBound, is reset only in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Flags that decide which context menu entries onCreateItemContextMenu adds;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * When true the share item is shown as a toolbar icon; otherwise onCreateOptionsMenu removes
	 * it.
	 */
	private boolean shareActionEnabled = false;
	private boolean titleBlinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted here touch dialogs and
	 * views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int lastRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" intent extra, -1 for none; it is used once, then reset by
	 * the connection callback or refreshList.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Builds the lowercase event name "soundboard_event" from the screen type.
	 */
	private static String eventName()
	{
		String eventName = "Soundboard" + "_event";
		return eventName.toLowerCase();
	}

	/**
	 * Binding callbacks for the audio service; on connect it reconciles this screen's playlist
	 * with the one the service holds, then starts any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder; its serviceReference yields the running service
			// instance.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				// A service that already holds a non-empty playlist keeps it unless it is the same
				// playlist as ours, in which case we adopt the service's copy so its current index
				// and state show in the list; an empty or missing service playlist gets ours
				// instead.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// Adopt the service's copy of our playlist
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						// Player type 1 and no auto-play are set with every playlist handover in
						// this screen.
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// An explicit auto-play row wins over pendingAutoPlay; the return skips the
				// track-0 branch, and both flags are cleared so neither fires again.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
					return;
				}

				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Points the cache service at the shared cache file and hands it the older per-screen
			// cache file name.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio461396_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// A lost cache connection also drops the playlist holder.
			playlistListener = null;
		}
	};

	/**
	 * Applies the flag to the time label and then inverts it, so each tick toggles visibility:
	 * visible, hidden, visible and so on.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Pulls the position from the service into the seek bar and time label, then reposts itself
	 * every 1000 ms while the service is playing; once playback stops it is not reposted and the
	 * updates end.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means no position is known, so the label shows "0:00"
					// instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);

						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);

						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.format(position));
					}
					else
					{
						// SeekBar clamps progress to its range, so -1 draws as empty.
						seekBar.setProgress(position);

						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);

						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					// Keep updating once a second while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio461396.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text from the non-empty parts only, for example title "Hi", no album, artist
	 * "A", year "Y" gives "Hi (A, Y)"; a remote item also gets its uri appended after a space.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				text = item.title;

				// Album leads when present, then artist, then year; each following part is joined
				// with ", " and the group is closed with ")".
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else
					{
						text += year;
					}
					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		// The listening_to format wraps the text in every case, including an empty one.
		text = this.getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Runs a ringtone action now when storage access is granted and clears the pending state;
	 * otherwise it asks, and the answer arrives in onRequestPermissionsResult under the same
	 * request code.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case 1:
				case 2:
				case 3:
					// RingtoneManager uses 1 for TYPE_RINGTONE and 2 for TYPE_NOTIFICATION, so
					// codes 1 and 2 pass through unchanged, while code 3 must be mapped because
					// TYPE_ALARM is 4.
					int type = requestCode;
					if (requestCode == 3)
						type = android.media.RingtoneManager.TYPE_ALARM;

					this.setAsRingtone(trackIndex, type);
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explains the request first when the platform says a rationale is due; the
				// positive button requests with the stored pendingRequestCode, and any other
				// button or cancelling clears the pending state so a stale row index is not used
				// later.
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(android.content.DialogInterface dialog, int which)
						{
							switch (which)
							{
								case android.content.DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio461396.this,
										new String[]
										{
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										Audio461396.this.pendingRequestCode);
									break;
								case android.content.DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio461396.this.pendingRequestCode = -1;
									Audio461396.this.pendingTrackIndex = -1;
									break;
							}
						}
					},
					new android.content.DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(android.content.DialogInterface dialog)
						{
							Audio461396.this.pendingRequestCode = -1;
							Audio461396.this.pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No rationale needed: request straight away with the same code.
				ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the allowed age;
	 * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * starts an expansion.
	 */
	private void loadPlaylist(long oldPlaylistMaxAgeMillis)
	{
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.action.LOAD",
			null,
			this,
			Audio461396_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461396_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
			oldPlaylistMaxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Takes a finished lookup, clears the lookup state at once, and on the main thread swaps the
	 * wait dialog for the track info dialog filled from the item and result.
	 */
	void showTrackInfo(AudioItem trackItem, DownloadResult result)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio461396.this.removeDialog(DIALOG_WAIT_FOR_STREAM_INFO);

					String shoutcastInfo = "";
					// A real result puts the song title under the track title and builds a block
					// of status lines: online or offline, current and unique listeners, peak,
					// maximum and bitrate.
					if (result != null && result != DownloadResult.empty())
					{
						String nl = System.getProperty("line.separator");
						// Example: track title "Radio" and song title "Song" give "Radio", a blank
						// line, then "Song".
						if (result.getSongTitle().length() > 0)
							Audio461396.this.trackInfoTitle = trackItem.title + nl + nl + result.getSongTitle();
						else
							Audio461396.this.trackInfoTitle = trackItem.title;

						// Any non-zero status counts as online.
						shoutcastInfo = Audio461396.this.getString((result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)) +
							nl + Audio461396.this.getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + nl +
							Audio461396.this.getString(R.string.metadata_peak_listeners, result.peakListeners) +
							nl + Audio461396.this.getString(R.string.metadata_max_listeners,
							result.maxListeners) + nl +
							Audio461396.this.getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						Audio461396.this.trackInfoTitle = trackItem.title;
					}

					Audio461396.this.trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are emptied so values from an earlier track do not
					// show; onPrepareDialog then hides those sections.
					Audio461396.this.trackInfoArtist = "";
					Audio461396.this.trackInfoAlbum = "";
					Audio461396.this.trackInfoYear = "";
					Audio461396.this.trackInfoDescription = trackItem.description;

					// showingTrackInfo must be set before showDialog because onPrepareDialog fills
					// the views only when it is true.
					Audio461396.this.trackInfoScrollY = 0;
					Audio461396.this.showingTrackInfo = true;
					Audio461396.this.showDialog(DIALOG_TRACK_INFO);
					Audio461396.this.isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its enum name under
	 * REPEAT_MODE, which savedRepeatMode reads back; a non-empty message is shown in one reused
	 * toast so quick taps replace the text instead of queuing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = this.getSharedPreferences(
			"com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a following savedRepeatMode call already sees
				// the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (this.toast == null)
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (this.toast != null)
				{
					this.toast.setText(message);
					this.toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one listener that switches on the button id; dismissing with back or
	 * outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
		android.content.DialogInterface.OnClickListener listener,
		android.content.DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * A null uri never counts as new; a uri counts as new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && (this.lastBadHtml == null || !html.equals(this.lastBadHtml)));
	}

	/** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
	void finishTrackInfoLoad()
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	/** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
	void refreshTrackInfoViews()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** Makes the track-info dialog open at its top. */
	void prepareTrackInfoDialog()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * On newer platforms writing system sound settings needs a switch the user flips in a system
	 * screen; the positive button opens that screen for this package, and onActivityResult resumes
	 * the chain under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(android.content.DialogInterface dialog, int which)
				{
					switch (which)
					{
						case android.content.DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
							Audio461396.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case android.content.DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or cancelling drops the pending action.
							Audio461396.this.pendingRequestCode = -1;
							Audio461396.this.pendingTrackIndex = -1;
							break;
					}
				}
			},
			new android.content.DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(android.content.DialogInterface dialog)
				{
					Audio461396.this.pendingRequestCode = -1;
					Audio461396.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands a new playlist to the service while keeping its place: if the service plays another
	 * playlist it is left alone, otherwise the service's current track is found in the new list
	 * and the playback state copied over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list no longer matches ours but is the same playlist, the
				// current track has to be located again in the new list.
				if (!servicePlaylist.matches(this.playlist))
				{
					// The service is playing another playlist; leave it alone
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is trusted only if the item at that index is still the
					// service's current item; otherwise the current item is looked up by identity
					// and then by uri, for example after rows were reordered by a reload.
					int trackNum = servicePlaylist.getCurrentIndex();
					if (trackNum == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(trackNum),
									this.audioService.getCurrentItem()))
					{
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null)
						{
							trackNum = newPlaylist.indexOf(item);
							if (trackNum == -1)
								trackNum = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							trackNum = -1;
						}
					}

					// An index of -1 or one past the new list's end is not applied, so the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(trackNum))
						newPlaylist.setCurrentIndex(trackNum);
				}

				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			// A service without a playlist simply receives the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 1;
		}
	}

	/**
	 * Keeps the text for instance state and shows it in the title view, looked up lazily because
	 * onStop and playTrack drop the cached view.
	 */
	private void setStatusText(String text)
	{
		this.statusText = text;
		if (this.titleView == null)
			this.titleView = (TextView)findViewById(R.id.track_title);

		if (this.titleView != null)
			this.titleView.setText(text);
	}

	/**
	 * Marks the row as current and asks the service to play that index; nothing is sent when the
	 * adapter has no item at that row or the service is not connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(trackIndex);

		// recyclerView is set in onCreate, so this runs only after it.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(
				this.audioService.getPlayAction(),
				null,
				this,
				this.audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

			// Force the title to redraw when a track starts playing
			this.titleView = null;

			// If the binding was lost, the play intent is reused to bind again with auto-create.
			if (!this.serviceBound)
			{
				this.serviceStarting = true;
				this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row and a non-live track, and for
	 * ringtones a telephony device; any failure shows a long toast, otherwise SetRingtoneService
	 * is started with the item, the playlist folder and the sound type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (this.playlist != null)
			{
				AudioItem track = null;
				if (this.playlist.isValidIndex(trackIndex))
					track = this.playlist.getItem(trackIndex);

				if (track != null)
				{
					if (!track.type.isLiveStream())
					{
						boolean isPhone = this.isPhone();

						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type is refused there.
						if (!isPhone && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							this.startService(intent);
						}
					}
					else
					{
						Toast.makeText(
							this,
							this.getString(R.string.unable_to_set_live_stream,
								this.ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				this.getString(R.string.unable_to_set_no_external_storage,
					this.ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
			case android.media.RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case android.media.RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return name;
	}

	/**
	 * Builds a bare playlist carrying the id, source, modes and class name, stores it as the
	 * manager's current playlist, and asks the manager to fill it from the resource arrays and
	 * save it; refresh progress shows until PLAYLIST_EXPANDED or an expansion error hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio461396_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio461396/playlist_41";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = this.currentShuffleMode();
		expander.repeatMode = this.currentRepeatMode();
		String className = this.getClass().getName();
		expander.className = className;
		Audio461396_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio461396_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio461396_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio461396_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio461396_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461396_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
	 * row, then handles any pending auto-play.
	 */
	private void refreshList()
	{
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio461396));
			}
			else
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					((PlaylistAdapter)adapter).setPlaylist(this.playlist);
			}

			this.restoreListScroll();

			if (this.playlist != null && this.audioService != null)
			{
				if (this.autoPlayIndex >= 0)
				{
					boolean playingOwnPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					// Auto-play starts only when the service is stopped, or paused while holding
					// another playlist, so playing audio is never cut off; the request is cleared
					// either way.
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingOwnPlaylist))
						this.playTrack(this.autoPlayIndex);

					this.autoPlayIndex = -1;
					this.pendingAutoPlay = false;
				}
				else if (this.pendingAutoPlay)
				{
					boolean playingOwnPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingOwnPlaylist))
						this.playTrack(0);

					this.pendingAutoPlay = false;
				}
			}
		}
	}

	/**
	 * The stored preference comes first; savedRepeatMode returns OFF when the key is absent, so
	 * the playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = this.savedRepeatMode();
		if (repeatMode == null)
		{
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio461396_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * valueOf throws IllegalArgumentException for a string that is not a constant name; values
	 * written by setRepeatMode always use name().
	 */
	private Playlist.RepeatMode savedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences(
			"com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return mode;
	}

	/**
	 * Scrolls to the row stored under listIndex in this activity's own preferences, row 0 when
	 * nothing was stored.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
	}

	/**
	 * Stores the first fully visible row; findFirstCompletelyVisibleItemPosition gives NO_POSITION
	 * (-1) when no row is fully visible, which is stored as 0; nothing is stored without a layout
	 * manager.
	 */
	private void saveListScroll()
	{
		int firstVisible = 0;
		if (layoutManager != null)
		{
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist as this screen;
	 * transport buttons and service broadcasts are routed on this test.
	 */
	private boolean isPlayingOwnPlaylist()
	{
		return (this.audioService != null && this.playlist != null &&
				this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Below Android M no extra permission is needed, so the answer is true; from M on it comes
	 * from Settings.System.canWrite.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);

		return result;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without a
	 * radio, counts as no phone.
	 */
	private boolean isPhone()
	{
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True only in the MEDIA_MOUNTED state; read-only or removed storage gives false.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return appChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On return from the system settings screen the pending ringtone action moves on to the
	 * storage permission step if writing is now allowed, else it is dropped; the parent class
	 * always sees the result as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (this.canWriteSettings())
				{
					if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
					{
						this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
					}
				}
				else
				{
					// Permission still not granted
					this.pendingRequestCode = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the id of the tapped transport or indicator view.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{

				case R.id.play:
				{
					if (this.audioService != null)
					{
						// Play hands the service this screen's playlist and starts the current
						// row, row 0 without a playlist.
						this.audioService.setPlaylist(this.playlist);
						this.audioService.playerType = 1;

						Intent intent = new Intent(this.audioService.getPlayAction(), null,
								this, this.audioService.getClass());
						intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
								this.playlist != null ? this.playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
						this.startService(intent);

						// Analytics Code
						eventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Soundboard", "Play", "Audio461396");
					}
					break;

				}

				case R.id.pause:
				{
					if (this.audioService != null)
						startService(new Intent(this.audioService.getPauseAction(),
								null,
								this,
								this.audioService.getClass()));

					break;
				}

				case R.id.stop:
				{
					if (this.audioService != null)
					{
						startService(new Intent(this.audioService.getStopAction(),
								null,
								this,
								this.audioService.getClass()));
					}

					break;
				}

				// With our playlist in the service, previous and next are sent to the service;
				// otherwise only the local cursor moves and the list redraws to show it, without
				// starting playback.
				case R.id.prev:
				{
					if (this.isPlayingOwnPlaylist())
					{
						startService(new Intent(this.audioService.getPreviousAction(),
								null,
								this,
								this.audioService.getClass()));
					}
					else
					{
						if (this.playlist != null)
						{
							this.playlist.previous();

							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case R.id.next:
				{
					if (this.isPlayingOwnPlaylist())
					{
						startService(new Intent(this.audioService.getNextAction(),
								null,
								this,
								this.audioService.getClass()));
					}
					else
					{
						if (this.playlist != null)
						{
							this.playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case R.id.indicator_shuffle:
				{
					// The chosen shuffle mode is not applied.
					Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();
					String message = "";
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						message = this.getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						message = this.getString(R.string.audio_shuffle_is_off);
					}
					break;
				}

				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
				// with a toast naming the new mode.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = this.currentRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
					}
				}
			}
		}
	}

	/**
	 * Adds menu entries whose group id names the action (1 ringtone, 2 notification, 3 alarm, 4
	 * share) and whose item id carries the row index, so onContextItemSelected gets both from the
	 * chosen item; the ringtone entry is offered only on phones.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int listIndex)
	{
		if (this.playlist != null && this.playlist.isValidIndex(listIndex))
		{
			AudioItem track = this.playlist.getItem(listIndex);
			if (track != null)
				contextMenu.setHeaderTitle(track.title);
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			if (this.ringtoneMenuEnabled && this.isPhone())
				contextMenu.add(1, listIndex, 0,
					R.string.audio_context_menu_ringtone);

			if (this.notificationMenuEnabled)
				contextMenu.add(2, listIndex, 0,
					R.string.audio_context_menu_notification_sound);

			if (this.alarmMenuEnabled)
				contextMenu.add(3, listIndex, 0,
					R.string.audio_context_menu_alarm_sound);

			if (this.shareMenuEnabled)
				contextMenu.add(4, listIndex, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * The group id picks the action and the item id is the row; handled items return true, while
	 * the default case and an id of -1 go to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int listIndex = menuItem.getItemId();
		if (listIndex != -1)
		{
			switch (menuItem.getGroupId())
			{
				case 1:
				{
					// Setting a sound runs in a fixed order: write-settings access, then storage
					// permission, then SetRingtoneService; without write access the settings
					// screen comes first and onActivityResult continues the chain.
					if (Audio461396.this.ringtoneMenuEnabled)
					{
						if (Audio461396.this.canWriteSettings())
							Audio461396.this.ensureStoragePermission(1, listIndex);
						else
							Audio461396.this.requestWriteSettingsPermission(1, listIndex);
					}
					break;
				}

				case 2:
				{
					if (Audio461396.this.notificationMenuEnabled)
					{
						if (Audio461396.this.canWriteSettings())
							Audio461396.this.ensureStoragePermission(2, listIndex);
						else
							Audio461396.this.requestWriteSettingsPermission(2, listIndex);
					}
					break;
				}

				case 3:
				{
					if (Audio461396.this.alarmMenuEnabled)
					{
						if (Audio461396.this.canWriteSettings())
							Audio461396.this.ensureStoragePermission(3, listIndex);
						else
							Audio461396.this.requestWriteSettingsPermission(3, listIndex);
					}
					break;
				}

				case 4:
				{
					// Share sends the row's description as plain text through a chooser of
					// ACTION_SEND handlers.
					if (Audio461396.this.shareMenuEnabled)
					{
						Intent share = null;
						if (Audio461396.this.playlist != null)
						{
							AudioItem item = Audio461396.this.playlist.getItem(listIndex);
							if (item != null)
							{
								String text = Audio461396.this.describeItem(item);
								if (text.length() == 0)
									text = Audio461396.this.getString(
											R.string.listening_to,
											ThemeHelper.getThemeName(
													Audio461396.this,
													Audio461396.this.accentColor));
								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(Audio461396.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio461396.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (share != null)
							Audio461396.this.startActivity(share);
					}
					break;
				}

				// Only records the item and shows the wait dialog; onPrepareDialog starts the
				// actual lookup for pendingTrackItem.
				case 6: // Track info
				{
					if (Audio461396.this.playlist != null)
					{
						AudioItem item = Audio461396.this.playlist.getItem(listIndex);
						if (item != null)
						{
							Audio461396.this.pendingTrackItem = item;
							Audio461396.this.showDialog(DIALOG_WAIT_FOR_STREAM_INFO);
						}
					}
					break;
				}

				// Builds a PendingIntent that plays this row in AudioService with the playlist id,
				// manager prefix, title and a nested PendingIntent that reloads the playlist file,
				// and gives it to the cache service as the intent to fire for auto-play once it
				// has the file.
				case 11: // Download, then play
				{
					if (Audio461396.this.playlist != null)
					{
						AudioItem item = Audio461396.this.playlist.getItem(listIndex);
						if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							// Fresh request codes keep each PendingIntent separate; with flags 0,
							// getService returns an existing PendingIntent for an equal intent and
							// request code, keeping its old extras.
							int requestCode = IdGenerator.nextId();
							Playlist playlist = Audio461396.this.playlist;
							String title = item.title;
							PendingIntent pendingIntent = null;

							Intent intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
									null,
									Audio461396.this,
									AudioService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", listIndex);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

							if (playlist != null)
								intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
										playlist.id);

							intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
									Audio461396_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
								intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);

							Intent loadIntent = Audio461396_PlaylistManager.createLoadIntent(
									Audio461396.this,
									"Audio461396_playlist.json");
							intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio461396.this,
											IdGenerator.nextId(),
											loadIntent,
											0));

							pendingIntent = PendingIntent.getService(Audio461396.this,
									requestCode, intent, 0);

							if (pendingIntent != null)
							{
								if (Audio461396.this.cacheService != null)
								{
									Audio461396.this.cacheService.startDownload(item.uri,
											false,
											true,
											pendingIntent);
								}
								else
								{
									// Without a bound cache service the same request goes out as a
									// DOWNLOAD intent with auto-play on.
									intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
										null, Audio461396.this.getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
										item.uri);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
										pendingIntent);
									Audio461396.this.startService(intent);
								}

								eventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Soundboard", "Play", "Audio461396");
							}
							else
							{
								Toast.makeText(Audio461396.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break; // Download, then play
				}

				case 12: // Download
				{
					if (Audio461396.this.playlist != null)
					{
						AudioItem item = Audio461396.this.playlist.getItem(listIndex);

						// Only cacheable, non-live items are downloaded; a plain download turns
						// auto-play off.
						if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							if (Audio461396.this.cacheService != null)
							{
								Audio461396.this.cacheService.download(item.uri);
							}
							else
							{
								Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
									null,
									Audio461396.this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
								Audio461396.this.startService(intent);
							}
						}
					}
					break;
				}

				case 13: // Cancel download
				{
					// Cancelling needs the bound cache service; without it the choice does
					// nothing.
					if (Audio461396.this.playlist != null && Audio461396.this.cacheService != null)
					{
						AudioItem item = Audio461396.this.playlist.getItem(listIndex);
						if (item != null)
						{
							Audio461396.this.cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}

				case 14:
				case 15: // Play
				{
					Audio461396.this.playTrack(listIndex);

					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio461396");
					break;
				}

				case 16: // Pause
				{
					// Pause and stop act only on the row that is the current track of our playlist
					// in the service, so another screen's playback is untouched.
					if (Audio461396.this.audioService != null &&
							Audio461396.this.playlist != null &&
							Audio461396.this.playlist.isSamePlaylist(Audio461396.this.audioService.getPlaylist()) &&
							Audio461396.this.playlist.isCurrentIndex(listIndex))
					{
						Audio461396.this.audioService.playerType = 1;
						Audio461396.this.audioService.setAutoPlay(false);
						Audio461396.this.startService(new Intent(Audio461396.this.audioService.getPauseAction(),
								null, Audio461396.this, Audio461396.this.audioService.getClass()));
					}
					break;
				}

				case 17: // Stop
				{
					if (Audio461396.this.audioService != null &&
							Audio461396.this.playlist != null &&
							Audio461396.this.playlist.isSamePlaylist(Audio461396.this.audioService.getPlaylist()) &&
							Audio461396.this.playlist.isCurrentIndex(listIndex))
					{
						Audio461396.this.audioService.playerType = 1;
						Audio461396.this.audioService.setAutoPlay(false);
						Audio461396.this.startService(new Intent(Audio461396.this.audioService.getStopAction(),
								null, Audio461396.this, Audio461396.this.audioService.getClass()));
					}
					break;
				}

				// For the current track of our playlist the service seeks to 0 and the stored
				// progress is reset; for any other row only the stored progress is reset, which
				// needs the bound cache service; the list redraws when either happened.
				case 18: // Reset progress
				{
					if (Audio461396.this.audioService != null &&
							Audio461396.this.playlist != null)
					{
						boolean changed = false;
						if (Audio461396.this.playlist.isSamePlaylist(Audio461396.this.audioService.getPlaylist()) &&
								Audio461396.this.playlist.isCurrentIndex(listIndex))
						{
							Audio461396.this.audioService.playerType = 1;
							Audio461396.this.audioService.setAutoPlay(false);
							Audio461396.this.audioService.seekTo(0);

							if (Audio461396.this.cacheService != null)
							{
								Audio461396.this.cacheService.setCacheProgress(
										Audio461396.this.playlist.getUri(listIndex), 0);
							}

							changed = true;
						}
						else if (Audio461396.this.cacheService != null)
						{
							Audio461396.this.cacheService.setCacheProgress(
									Audio461396.this.playlist.getUri(listIndex), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = Audio461396.this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19: // Delete cache file
				{
					if (Audio461396.this.playlist != null)
					{
						final AudioItem item = Audio461396.this.playlist.getItem(listIndex);
						if (item != null)
						{
							// Without a bound cache service the deletion is sent as a DELETE
							// intent carrying the uri.
							if (Audio461396.this.cacheService == null)
							{
								Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
									item.uri);
								startService(intent);
							}
							else
								Audio461396.this.cacheService.deleteCache(item.uri);
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the list, restores saved state, reads any auto-play row, then picks the playlist
	 * source: if the manager is already loading or expanding, its broadcast will deliver the
	 * result; an expandable playlist is loaded from its saved file; otherwise it is built directly
	 * from resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio461396_activity_title);

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.accentColor == -1)
		{
			this.accentColor = ThemeHelper.getThemeColor(this);
		}

		// True when a track info dialog is shown or being prepared
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-flight lookup means the wait dialog will be prepared again, so this
			// counts as restoring track info too.
			if (this.pendingTrackItem != null)
				restoringTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setStatusText(this.statusText);

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is never requested at creation; only the AutoPlayTrack extra can
		// start playback.
		this.pendingAutoPlay = false;
		if (!Audio461396_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio461396_track_types,
				R.array.Audio461396_track_files);
			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;

				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the age passed for the saved
				// playlist file; when track info is being restored, 0 is passed instead.
				long maxAgeMillis = 86400000L;
				if (this.showingTrackInfo || restoringTrackInfo)
					maxAgeMillis = 0L;

				this.loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio461396/playlist_41";
				builder = builder.addTracks(this, R.array.Audio461396_track_files,
					R.array.Audio461396_track_titles,
					R.array.Audio461396_track_descriptions,
					R.array.Audio461396_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = this.currentShuffleMode();
				builder.repeatMode = this.currentRepeatMode();
				String className = this.getClass().getName();
				builder.className = className;
				Playlist playlist = builder.build();
				this.playlist = playlist;
				this.refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the expandable and refresh flags are
			// worked out here; after recreation they were already restored from the bundle.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio461396_track_types,
					R.array.Audio461396_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			// An expansion already running shows its refresh progress straight away.
			if (Audio461396_PlaylistManager.isExpanding(this))
				this.showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation at creation, compared in onPause to detect a configuration change.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Builds the two screen-specific dialogs; managed dialogs are built once and reused until
	 * removeDialog drops them, which is why the lookup paths remove the wait dialog when they
	 * finish.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case Audio461396.DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
						{
							// OK and cancel both mark the info dialog as closed, so a recreated
							// activity does not reopen it.
							@Override
							public void onClick(android.content.DialogInterface dialog, int which)
							{
								Audio461396.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(android.content.DialogInterface dialog)
						{
							Audio461396.this.showingTrackInfo = false;
						}
					});

			dialog = builder.create();
			break;

			case Audio461396.DIALOG_WAIT_FOR_STREAM_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog stops the lookup, clears its state and removes the
				// dialog, so a later Track info choice builds and prepares it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Audio461396.this.trackInfoTask != null)
						{
							Audio461396.this.trackInfoTask.cancel(true);
							Audio461396.this.trackInfoTask = null;
							Audio461396.this.pendingTrackItem = null;
							Audio461396.this.removeDialog(DIALOG_WAIT_FOR_STREAM_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Shows share as a toolbar icon or removes it, keeps refresh only when refreshNeeded, and
	 * starts refresh progress that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (this.shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady)
				this.showRefreshAction();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the parent class's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Leaving the screen for good stops playback; a configuration change sets retainingInstance
	 * first, so the audio keeps playing through it.
	 */
	@Override
	public void onDestroy()
	{
		// Stop playback unless the activity is only being recreated
		if (this.audioService != null && !this.retainingInstance &&
				this.audioService.isPlaying())
		{
			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}

		// A lookup still running would call back into a destroyed activity, so it is cancelled
		// here.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean wasHandled = false;

		switch (menuItem.getItemId())
		{
			// Go to current track only shows a toast.
			case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			wasHandled = true;
			break;

			// Repeat mode items act only once a playlist exists; without one they fall through to
			// the parent class.
			case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				wasHandled = true;
			}
			break;

			case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				wasHandled = true;
			}
			break;

			case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				wasHandled = true;
			}
			break;

			case R.id.share:
			String text = "";
			// With an active service, the share text comes from its now-playing text, skipping the
			// no_track placeholder, plus the uri of a remote current item; otherwise it describes
			// the current row of our playlist.
			if (this.audioService != null && this.audioService.isActive())
			{
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(this.getString(R.string.no_track)))
					text = this.getString(R.string.listening_to, title);

				AudioItem item = this.audioService.getCurrentItem();
				if (item != null && item.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else
			{
				if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					text = this.describeItem(this.playlist.getCurrentItem());
			}

			// Empty text falls back to a listening_to line naming the theme.
			if (text.length() == 0)
				text = this.getString(R.string.listening_to,
					ThemeHelper.getThemeName(this, this.accentColor));

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, text);

			this.startActivity(share);
			wasHandled = true;
			break;

			case R.id.refresh:
			// The scroll row is saved before expanding so refreshList can return to it when the
			// expanded playlist arrives.
			this.saveListScroll();
			this.expandPlaylist();

			// Analytics Code
			eventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio461396");

			wasHandled = true;
			break;

			case R.id.stop:
			if (this.audioService != null)
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));

			wasHandled = true;
			break;

			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
			// Shuffle mode changes are not handled here.
			break;
		}

		return (wasHandled || super.onOptionsItemSelected(menuItem));
	}

	/**
	 * Stops playback when the screen is paused while playing, unless the rotation changed since
	 * onCreate, which marks a configuration change.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (this.audioService != null && this.audioService.isPlaying())
		{
			Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				// Keep playing across a rotation
				int rotation = display.getRotation();
				if (this.lastRotation == rotation)
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}

		// Clearing the flag here means only a configuration change that follows this pause can set
		// it before onDestroy.
		this.saveListScroll();
		this.retainingInstance = false;
	}

	/**
	 * Fills the track info dialog from the saved fields, or starts the info lookup when the wait
	 * dialog appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						String title = this.trackInfoTitle;
						if (title == null || title.length() == 0)
							title = this.getString(R.string.track_has_no_title);

						titleTextView.setText(title);
					}

					// Each section (artist, album, year, status, description) shows its heading,
					// divider and text only when its text is non-empty; otherwise all three are
					// set to GONE.
					View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
					View lineView = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					headingView = this.trackInfoView.findViewById(R.id.album_heading);
					lineView = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted because the dialog has not been laid out yet
							// and an immediate scrollTo would be lost.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio461396.this.trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;

			// Chooses the lookup by item kind: a live stream gets a stream status task, or an
			// empty result at once when isNewHtml rejects its uri; an asset gets a task reading
			// its file descriptor; any other item gets a stream track task.
			case DIALOG_WAIT_FOR_STREAM_INFO:
				if (this.pendingTrackItem != null)
				{
					final AudioItem item = this.pendingTrackItem;
					if (item.type.isLiveStream())
					{
						if (this.isNewHtml(item.uri))
						{
							// Stream metadata task
							this.pendingTrackItem = item;
							Downloader.DownloadListener listener = new Audio461396TrackDownloadListener(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);
							this.trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							this.showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						this.pendingTrackItem = item;
						TrackInfoCallback listener = new Audio461396TrackInfoLoadedCallback(this, item);

						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							this.trackInfoTask = task;

							try
							{
								String assetPath = item.uri;
								String path = this.playlist.folder;
								// The playlist folder, when set, prefixes the asset path, for
								// example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
								if (path != null && !"".equals(path))
									assetPath = path + "/" + assetPath;
								AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrackItem = null;
								if (this.handler != null)
								{
									this.handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Audio461396.this.removeDialog(
												DIALOG_WAIT_FOR_STREAM_INFO);
											Audio461396.this.setStatusText(item.uri);
										}
									});
								}
							}
						}
						else
						{
							StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
							this.trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// With nothing to look up, the wait dialog is removed in a posted runnable
					// rather than during its own preparation.
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Audio461396.this.removeDialog(DIALOG_WAIT_FOR_STREAM_INFO);
							}
						});
					}
				}

				break;
		}
	}

	/**
	 * Checks the repeat submenu item that matches the current mode; OFF is the default when the
	 * mode is neither ONE_TRACK nor ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.currentRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}

				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm for the stored row; a denial
	 * does nothing further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingTrackIndex,
						android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setAsRingtone(this.pendingTrackIndex,
						android.media.RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setAsRingtone(this.pendingTrackIndex,
						android.media.RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending action is cleared after every result, including codes handed to the parent
		// class.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * When returning to an expandable screen, an EXPANDED status expands again and a SAVED status
	 * reloads the file with the 24-hour age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio461396_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Runs during a configuration change before onDestroy, marking the teardown as temporary so
	 * playback is kept.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll is saved only while it is showing and inflated; otherwise the key
	 * is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the soundboard service once per start and registers the playback, ringtone and
	 * playlist manager receivers on the local broadcast manager.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		this.repeatMode = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceStarting)
		{
			this.serviceStarting = true;

			// bindService with BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE
			// extra travels with the binding intent.
			Intent intent =
					new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
							SoundboardService.class);
			intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
		}

		if (this.ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
				"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (this.playlistExpandable && !Audio461396_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding resets both guard flags so the next onStart binds again.
		if (this.serviceBound)
		{
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;

		// Refresh progress is collapsed and its deferred request dropped; onStart does not restart
		// it.
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int vibrant)
	{
		// -1 means no swatch color was found, so the previous color stays.
		if (color != -1)
			this.toolbarColor = color;
	}

	/**
	 * Leaving with Home or another app stops playback unless a configuration change is under way.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (this.audioService != null && !this.retainingInstance &&
			this.audioService.isPlaying())
		{
			startService(new Intent(this.audioService.getStopAction(), null, this,
				this.audioService.getClass()));
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or records the request for
	 * onCreateOptionsMenu when the item does not exist yet.
	 */
	private void showRefreshAction()
	{
		if (this.refreshMenuItem != null)
		{
			this.progressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
		else
		{
			// Start it once the menu item exists
			this.progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);

		this.progressWhenReady = false;
	}

	/**
	 * The playlist is handed to the manager through its static current-playlist slot, then a SAVE
	 * intent names the file; a PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.action.SAVE",
			null,
			this,
			Audio461396_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461396_playlist.json");
		Audio461396_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as NO_POSITION (-1) from a row being removed, are ignored.
	 */
	@Override
	public final void onItemClick(final int trackIndex)
	{
		if (trackIndex < 0)
			return;

		this.playTrack(trackIndex);

		// Analytics Code
		eventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio461396");
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces ours, keeps the
	 * current repeat and shuffle modes and is pushed to the service; a load failure starts an
	 * expansion; an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service against the
				// old playlist: true when the service is connected and holds no playlist or the
				// one this screen showed.
				boolean isPlaying =
						(Audio461396.this.audioService != null &&
								(Audio461396.this.audioService.getPlaylist() == null ||
										Audio461396.this.audioService.getPlaylist().isSamePlaylist(Audio461396.this.playlist)));
				Playlist.RepeatMode repeatMode = Audio461396.this.currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio461396.this.currentShuffleMode();
				Playlist newPlaylist = Audio461396_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					Audio461396.this.playlist = newPlaylist;
					Audio461396.this.playlist.repeatMode = repeatMode;
					Audio461396.this.playlist.shuffleMode = shuffleMode;

					Audio461396.this.syncServicePlaylist(Audio461396.this.playlist);
					Audio461396.this.refreshList();
					// A loaded playlist is saved straight back; the expanded case skips this
					// because the expansion request already asked the manager to save.
					Audio461396.this.savePlaylist();

					if (isPlaying)
					{
						Audio461396.this.audioService.setPlaylist(Audio461396.this.playlist);
						Audio461396.this.audioService.playerType = 1;
					}
				}
			}
			else if ("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Audio461396.this.expandPlaylist();
			}
			else if ("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying =
						(Audio461396.this.audioService != null &&
								(Audio461396.this.audioService.getPlaylist() == null ||
										Audio461396.this.audioService.getPlaylist().isSamePlaylist(Audio461396.this.playlist)));
				Playlist.RepeatMode repeatMode = Audio461396.this.currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio461396.this.currentShuffleMode();
				Playlist newPlaylist = Audio461396_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Audio461396.this.playlist = newPlaylist;
					Audio461396.this.playlist.repeatMode = repeatMode;
					Audio461396.this.playlist.shuffleMode = shuffleMode;

					Audio461396.this.syncServicePlaylist(Audio461396.this.playlist);
					Audio461396.this.refreshList();

					if (isPlaying)
					{
						Audio461396.this.audioService.setPlaylist(Audio461396.this.playlist);
						Audio461396.this.audioService.playerType = 1;
					}
				}

				Audio461396.this.hideRefreshAction();
			}
			else if ("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
						case ERROR_EXPANDING:
							Audio461396.this.hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playback broadcasts only while the service holds this screen's playlist; others are
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Audio461396.this.isPlayingOwnPlaylist()) return;

			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

				// A state change redraws all rows so their play and pause markers follow the
				// service.
				RecyclerView.Adapter adapter = Audio461396.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (Audio461396.this.seekBar != null)
				{
					// The seek bar's maximum is refreshed to the service's duration before the
					// position is applied, so a new track's length is used.
					int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						Audio461396.this.seekBar.setMax(audioService.getDuration());
					}
					Audio461396.this.seekBar.setProgress(seekPosition);

					if (Audio461396.this.currentTimeView == null)
						Audio461396.this.currentTimeView = (TextView)findViewById(R.id.time_current);

					if (Audio461396.this.currentTimeView != null)
						Audio461396.this.currentTimeView.setText(
								TimeFormatter.format(seekPosition));
				}

			}
			else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title text.
				String error = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (error != null)
					Audio461396.this.setStatusText(error);
			}
		}
	}

	/**
	 * Reconciles every row's cache record with the files on disk and with what the service is
	 * playing, off the main thread; the activity field must be set before execute, and
	 * onPostExecute redraws the list when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio461396 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean refreshNeeded = false;

			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean cacheOnStartup = CachePreferences.isAutoDownloadEnabled();
				CacheItem.CacheState state;

				if (this.activity.audioService != null)
				{
					boolean playingOwnPlaylist = this.activity.playlist.isSamePlaylist(
						this.activity.audioService.getPlaylist());
					// When the service plays another playlist, comparing against AudioItem.empty()
					// keeps any row from counting as current.
					AudioItem currentItem = (playingOwnPlaylist ?
						this.activity.audioService.getCurrentItem() : AudioItem.empty());

					// The loop checks isCancelled on each pass so onStop's cancel ends it early.
					for (int i = 0, n = this.activity.playlist.size(); i < n && !isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (this.activity.cacheService.isInCache(uri))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

								// A record marked downloaded is unmarked when caching is off or
								// its file is missing; a record whose state alone says DOWNLOADED
								// is marked when the file exists and reset to NONE otherwise.
								if (cacheItem.downloaded)
								{
									// The cached file must still exist and caching be enabled
									boolean downloaded =
										(cacheEnabled &&
										this.activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(this.activity.cacheService.getLocalPath(
											cacheItem.fileName)).exists());

									if (!downloaded)
									{
										this.activity.cacheService.markDownloaded(uri, false);
										refreshNeeded = true;
									}
								}
								else
								{
									state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean downloaded =
											(cacheEnabled &&
											this.activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(this.activity.cacheService.getLocalPath(
												cacheItem.fileName)).exists());

										if (downloaded)
											this.activity.cacheService.markDownloaded(uri, true);
										else
											this.activity.cacheService.setCacheStatus(uri,
												CacheItem.CacheState.NONE);

										refreshNeeded = true;
									}
								}

								state = cacheItem.state;
								// With auto-download on, queued items that are cacheable and not
								// live are restarted; rows left in PLAYING or STREAMING that are
								// not the current track become STOPPED.
								if (cacheOnStartup && state == CacheItem.CacheState.QUEUED)
								{
									// Queued downloads are restarted
									if (item.isCacheable() && !item.type.isLiveStream())
										this.activity.cacheService.download(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									if (!playingOwnPlaylist || !isCurrentItem)
									{
										this.activity.cacheService.setCacheStatus(uri,
											CacheItem.CacheState.STOPPED);
										refreshNeeded = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingOwnPlaylist && isCurrentItem)
							{
								if (this.activity.audioService.isPlaying())
								{
									this.activity.cacheService.setCacheStatus(uri,
										(this.activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING));
									refreshNeeded = true;
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setCacheStatus(uri,
										CacheItem.CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a connected audio service only the file checks run; no playback
					// states are changed.
					for (int i = 0, n = this.activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (this.activity.cacheService.isInCache(uri))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									boolean downloaded =
											(cacheEnabled &&
													this.activity.cacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(this.activity.cacheService.getLocalPath(
															cacheItem.fileName)).exists());

									if (!downloaded) {
										this.activity.cacheService.markDownloaded(uri, false);
										refreshNeeded = true;
									}
								} else {
									state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloaded =
												(cacheEnabled &&
														this.activity.cacheService != null &&
														cacheItem.fileName != null &&
														cacheItem.fileName.length() > 0 &&
														new File(this.activity.cacheService.getLocalPath(
																cacheItem.fileName)).exists());

										if (downloaded)
											this.activity.cacheService.markDownloaded(uri, true);
										else
											this.activity.cacheService.setCacheStatus(uri,
													CacheItem.CacheState.NONE);

										refreshNeeded = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (this.activity.playlist != null)
				{
					AudioCacheService service = this.activity.cacheService;
				}
			}

			return refreshNeeded;
		}

		@Override
		protected void onPostExecute(Boolean refreshNeeded)
		{
			// Rows are redrawn on the main thread only when a record changed and the task was not
			// cancelled.
			if (!isCancelled() && refreshNeeded && this.activity.recyclerView != null)
			{
				// The cache icons need to be redrawn
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_STREAM_INFO = 3;
}
