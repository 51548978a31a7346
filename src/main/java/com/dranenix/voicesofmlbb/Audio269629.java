/*
 * Shows a list of tracks taken from resource arrays and plays them through a bound audio service.
 * The list is built directly from the arrays, or loaded and expanded by a playlist-manager service
 * that answers with local broadcasts. Service connections hand the playlist to the player.
 * Broadcast receivers keep the seek bar, status line and rows in step with playback. A per-track
 * context menu sets a track as ringtone, notification or alarm once storage and write-settings
 * permissions are granted, shares it, or drives caching and playback. Track info is fetched by
 * background tasks, bracketed by a wait dialog and an info dialog.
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
 * The activity implements the adapter's item-click and context-menu callbacks and the view click
 * listener, so list rows and playback buttons report straight back to it.
 */
public class Audio269629 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by the list and by saveListPosition and restoreListPosition, which store the first
	 * fully visible row and scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private static boolean shouldAnimate = true;
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * The list this screen shows. It is replaced whole when the playlist manager reports a load or
	 * expansion. On connection it may be swapped for the service's own instance, so both share one
	 * current index.
	 */
	private Playlist playlist;
	/**
	 * The trackInfo fields hold the info dialog's contents. showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
	 * them; a null or empty field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. When non-null in a saved state, a lookup was in flight,
	 * and onCreate then counts track info as pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; it is cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by differsFromLastBad; when they are equal, the server
	 * query is skipped. Being volatile, its writes are visible across threads.
	 */
	volatile String lastBadHtml;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Kept so the status line can be saved and restored with the instance state.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	/**
	 * Set when refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the progress once it finds the item.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Keeps the refresh menu item in the options menu; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause. While it is set,
	 * onDestroy and onUserLeaveHint do not stop playback, so a configuration change leaves the
	 * sound running.
	 */
	private boolean retainingInstance;
	boolean showingTrackInfo;
	/**
	 * Asks for the first track to be played once both the service and the list are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * -1 until onCreate resolves the theme colour; the share fallback text uses it for the theme
	 * name.
	 */
	int themeId = -1;
	private View trackInfoView;
	/**
	 * The permission request code and list position waiting on a permission or settings answer. -1
	 * in either means nothing is pending, and each answer path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaylistHolder playlistHolder;
	private PlaylistCacheTask playlistCacheTask;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int defaultX = -536870913;
	private int defaultY = -536870913;
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and an unbind or disconnect. serviceStarted
	 * marks a bind request already sent, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set this to false to remove the "Set as Ringtone" option.
	 */
	private boolean showRingtoneOption = true;
	/**
	 * Set this to false to remove the "Set as Notification" option.
	 */
	private boolean showNotificationOption = true;
	/**
	 * Set this to false to remove the "Set as Alarm" option.
	 */
	private boolean showAlarmOption = true;
	/**
	 * Set this to true to add the "Share" option.
	 */
	private boolean showShareOption = false;
	/**
	 * Set this to true to include the share option in the action bar.
	 */
	private boolean showShareActionItem = false;
	private int toolbarSwatch;
	private boolean playlistExpandable;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then. onPause compares against it.
	 */
	private int startRotation = -1;

	/**
	 * Blinks the current time field.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time view's visibility, so repeated runs make it blink;
			// blinkVisible holds the state to apply next.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 is written to the bar as it is, but the text shows 0:00
					// instead of a formatted time.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself one second later only while the service is playing, so
					// the loop ends by itself on pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private int autoPlayTrack = -1;

	/**
	 * Receives the audio service's local broadcasts while the activity is started; onStart
	 * registers it and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist, so playback
			// from another list never moves this seek bar or status.
			if (isPlayingThisPlaylist()) {
				if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
					int playerTypeExtra = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Redraws every row so the adapter can show the new playing state.
						adapter.notifyDataSetChanged();
					}

				} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						// The bar is looked up lazily because onStop drops the cached reference.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
						if (audioService != null) {
							// The maximum is reset from the service's duration on each update, so
							// the bar scales to whatever track is current.
							seekBar.setMax(audioService.getDuration());
						}
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

				} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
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

	/**
	 * Connection to the playback service. It is bound in onStart or playTrack and unbound in
	 * onStop; the service is reached through its binder.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceReference yields the service instance, cast to AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service takes this list without auto-play. A service already holding
				// the same playlist is adopted instead, so the rows show its current track. A
				// service playing a different playlist is left alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0){
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

				} else {
					// only take over the service's playlist if it is this one
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Use the playlist that is already playing.
						playlist = currentPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// An auto-play request made before the connection existed is honoured now. An
				// explicit track index wins over the pending flag, which plays track 0; both are
				// then cleared.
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
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service; PlaylistCacheTask and the context menu's download items use
	 * the bound instance.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file first, then passes this screen's own cache file name
			// to mergeAndDelete.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio269629_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops the playlist holder.
			playlistHolder = null;
		}
	};

	/**
	 * Construct text describing what is playing for Share purposes.
	 *
	 * @param item AudioItem to reference.
	 * @return Text describing the item.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title T, no album, artist R and year Y give "T (R, Y)"; with album A as
				// well, "T (A, R, Y)"; with only a title, just "T".
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				// For remote items the uri is appended after a space, so the shared text carries
				// the stream's address.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// no metadata
				String uriText = item.uri;
				// With neither a title nor a uri, the text stays empty and listening_to is
				// formatted with an empty argument.
				if (uriText != null && uriText.length() > 0) {
					text = item.uri;
				}
			}
		}
		String listening_to = getString(R.string.listening_to, text);
		return listening_to;
	}

	private void setSoundWithPermission(int requestCode, int positionInList) {
		// Stored first because the answer to a permission request arrives later, in
		// onRequestPermissionsResult, which reads pendingTrackIndex to find the track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = positionInList;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted and must be requested.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system says a rationale is due, the request is sent only after the user
				// confirms; declining or cancelling clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still equals requestCode here, so
										// onRequestPermissionsResult sees the same code on either
										// path.
										ActivityCompat.requestPermissions(Audio269629.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Request the permission directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			// Work continues in onRequestPermissionsResult; the pending fields stay set so it can
			// find the track.
			return;
		}
		// Permission is already available.
		int choice;
		// Maps the request code to a RingtoneManager type. Any other code does nothing but still
		// clears the pending request below.
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				choice = RingtoneManager.TYPE_RINGTONE;
				setTrackAsSound(positionInList, choice);
				break;
			case PERMISSION_NOTIFICATION:
				choice = RingtoneManager.TYPE_NOTIFICATION;
				setTrackAsSound(positionInList, choice);
				break;
			case PERMISSION_ALARM:
				choice = RingtoneManager.TYPE_ALARM;
				setTrackAsSound(positionInList, choice);
				break;
			default:
				// No other options
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void startPlaylistLoad(long fileAge) {
		// Asks the playlist manager service to load the saved JSON playlist no older than fileAge
		// milliseconds (86400000 is one day). The answer arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.LOAD", null,
				this, Audio269629_PlaylistManager.class);

		loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
				"Audio269629_playlist.json");
		loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
				fileAge);
		this.startService(loadIntent);
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 *
	 * @param item Item to show info for.
	 * @param r Shoutcast server metadata, if any.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult r) {
		// The lookup is over once a result is in, so its task and item are dropped before the
		// dialog is shown.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// Posting runs the dialog work on the handler's UI thread, whatever thread called this
			// method.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					String shoutcastText;
					// A result other than the shared empty instance carries server statistics. The
					// title gains the server's song title after a blank line, and the statistics
					// text lists status, current and unique listeners, peak, maximum and bitrate,
					// one per line.
					if (r != null && r != DownloadResult.empty()) {
						String lineEnd = System.getProperty("line.separator");
						trackInfoTitle = r.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + r.getSongTitle() : item.title;
						shoutcastText = getString(r.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd + getString(R.string.metadata_current_listeners, r.currentListeners, r.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, r.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, r.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, r.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String repeatMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// The mode goes to the service and the playlist, then its constant name is stored under
		// REPEAT_MODE for loadSavedRepeatMode; commit writes synchronously.
		SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (repeatMessage != null && repeatMessage.length() > 0) {
			if (repeatMessage != null && repeatMessage.length() > 0) {
				// One toast is reused, so quick repeated taps replace its text rather than
				// stacking toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(repeatMessage);
					toast.show();
				}
			}
		}
	}

	private void showConfirmDialog(String messageString, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to the same listener, which tells them apart by its which argument;
		// dismissing by back or an outside touch goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageString)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean differsFromLastBad(String html) {
		// True only for a non-null uri unlike the last one recorded; a null uri counts as not
		// different.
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
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private boolean isCachedFileAvailable(String fileName) {
		// Needs the cache service bound and a non-empty name, and the file must exist at the
		// service's local path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	private void requestWriteSettings(int requestCode, int positionInList) {
		// On confirmation this opens the system screen for modifying settings, scoped to this
		// package. The result returns in onActivityResult under request code 50, which resumes the
		// pending request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = positionInList;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
								startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Points the service at the newly loaded playlist, keeping the current
	 * track if the service is already playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new list to playlist before calling, so the matches check below
		// compares the service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					// A service holding some other playlist keeps it, and nothing is handed over.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old list's index is kept when the service's current item sits at it in
					// the old list. Otherwise the item is searched for in the new list, first as
					// an item, then by uri.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not valid in the new list, including -1, leaves the new list's
					// current index as it was built.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Carries the service's playback state over into the new list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	private void setStatusText(String text) {
		// Kept in statusText for saving; the title view is looked up lazily because onStop clears
		// it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is taken from the adapter only to confirm the index names a track. With no
		// adapter, no item or no service, nothing is sent.
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			// The track index travels as an extra on the service's play action.
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio269629.this, audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes the next status update look it up again.
			trackTitleView = null;
			// If the connection was lost, this binds again with the same intent so service
			// callbacks resume.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void setTrackAsSound(int positionInList, int soundType) {
		final String soundTypeName;
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and for ringtones a phone-capable device. The first failure shows a toast.
		// SetRingtoneService does the write, receiving the item, the folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(positionInList) ? playlist.getItem(positionInList) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			soundTypeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		int resourceId;
		// Any type other than the three RingtoneManager types throws; the callers in this class
		// pass only those three.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resourceId);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Soundboard"; }

	private static String getAnalyticsEventName() {
		// Yields "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269629_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio269629_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once; a later onCreate on the same instance keeps the value.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeColor(this);
		}
		boolean trackInfoPending;
		// Restores the track-info, status and progress state. A saved lookup item marks track info
		// as pending even when the dialog was not showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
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
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra reads as -1, meaning no track starts when the service
			// connects or the list refreshes.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading or expanding, an expandable playlist is loaded
		// from its saved file; a fixed one is built straight from the resource arrays and shown at
		// once.
		if (!Audio269629_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269629_track_types,
					R.array.Audio269629_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day (86400000 ms), or 0 while track info is showing or
				// pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269629/playlist_61";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio269629_track_files,
						R.array.Audio269629_track_titles,
						R.array.Audio269629_track_descriptions,
						R.array.Audio269629_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A load already running is left alone. After a fresh start the expandable flags are
			// recomputed, and an expansion in progress shows refresh progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269629_track_types,
						R.array.Audio269629_track_files);
			}
			if (Audio269629_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation is remembered so onPause can tell a rotation from leaving the
		// screen.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			startRotation = display.getRotation();
		}
	}

	private void expandPlaylist() {
		// Builds a playlist shell carrying this screen's id, source, modes and class name, with no
		// tracks added here, and hands it to the manager through setLoadedPlaylist. The intent
		// carries the resource array ids for files, titles, descriptions and types, and
		// SAVE_AFTER_EXPANDING asks for the JSON file to be written afterwards.
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio269629_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269629/playlist_61";

		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio269629_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio269629_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio269629_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio269629_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio269629_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
				"Audio269629_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		// Progress shown here ends when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, ll);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use; later calls only swap its playlist, then scroll to
		// the saved row.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269629));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// start playing new playlist
			if (autoPlayTrack >= 0) {
				// is this playlist playing?
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean alreadyPlaying = playlist.isSamePlaylist(currentPlaylist);
				// A pending track starts only if the service is stopped, or paused on another
				// playlist. If this playlist is paused in the service, it stays paused. Either way
				// the request is consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
					// start playing the track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// is this playlist playing?
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean alreadyPlaying = playlist.isSamePlaylist(currentPlaylist);
				if (audioService.isStopped()||(audioService.isPaused() && !alreadyPlaying)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference comes first; the playlist, the service and OFF are fallbacks used
		// only when no stored mode is read.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		// valueOf needs an exact constant name. setRepeatMode stores mode.name(), and a missing
		// key reads as OFF.
		Playlist.RepeatMode oldRepeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			oldRepeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return oldRepeatMode;
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView's -1 for no position, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio269629");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Each entry's item id is the track position, which onContextItemSelected reads back, and
		// the group id picks the action. The ringtone entry appears only on devices with phone
		// service.
		if (showRingtoneOption && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 names no track, so such items go to the superclass.
		if (itemId != -1) {
			AudioItem audioItem;
			Intent intent = null;
			switch (item.getGroupId()) {
				case 1:
					// Ringtone, notification and alarm share one path. Without permission to
					// modify system settings, that is asked for first; otherwise it goes on to the
					// storage permission step.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_RINGTONE, itemId);
						} else {
							requestWriteSettings(PERMISSION_RINGTONE, itemId);
						}
					}
					return true;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_NOTIFICATION, itemId);
						} else {
							requestWriteSettings(PERMISSION_NOTIFICATION, itemId);
						}
					}
					return true;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_ALARM, itemId);
						} else {
							requestWriteSettings(PERMISSION_ALARM, itemId);
						}
					}
					return true;
				case 4:
					if (showShareOption) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String text = buildListeningText(selectedItem);
								// An empty text falls back to listening_to with the theme name.
								String shareText = text.length() == 0
										? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId)) : text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					return true;
				case 6:
					// Records the item and shows the wait dialog; onPrepareDialog for that dialog
					// starts the actual lookup.
					if (playlist != null && (audioItem = playlist.getItem(itemId)) != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
					return true;
				case 11:
					// Download then play; only cacheable items that are not live streams qualify.
					if (playlist != null && (audioItem = playlist.getItem(itemId)) != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// system does not treat intents for different tracks as one and reuse it.
						int autoplayRequestId = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// Intent that plays the track once the download has finished.
						Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
								Audio269629_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that loads this screen's
						// saved playlist file.
						Intent playlistLoadIntent = Audio269629_PlaylistManager.createLoadIntent(this, "Audio269629_playlist.json");
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestId, playIntent, 0);
						if (autoplayIntent != null) {
							// The bound cache service is used directly when present; otherwise it
							// is started with a DOWNLOAD intent carrying the same uri, autoplay
							// flag and PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							String eventName = getAnalyticsEventName();
							String activityTitle = getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio269629");

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return true;
				case 12:
					if (playlist != null && (audioItem = playlist.getItem(itemId)) != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Download only, with no playback afterwards.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
							startService(intent);
						}

					}
					return true;
				case 13:
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				case 14:
				case 15:
					// Both play choices start the chosen track and log a play event.
					playTrack(itemId);
					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269629");
					return true;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause applies only when the service holds this playlist and the chosen
						// item is its current track; otherwise nothing happens.
						boolean isPlayingTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ? true : false;
						if (isPlayingTrackInPlaylist) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, Audio269629.this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 17:
					if (audioService != null && playlist != null) {
						// Stop follows the same rule as pause.
						boolean isPlayingTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ? true : false;
						if (isPlayingTrackInPlaylist) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, Audio269629.this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 18:
					if (audioService != null && playlist != null) {
						// Restart: the current track is sought back to 0 and its cache progress
						// reset; for any other track only the cache progress is reset. Rows redraw
						// only when something changed.
						boolean isPlayingTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ? true : false;
						boolean hasChangedCacheSlot = false;
						if (isPlayingTrackInPlaylist) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
							}
							hasChangedCacheSlot = true;
						} else if (audioCacheService != null) {
							audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
							hasChangedCacheSlot = true;
						}
						if (hasChangedCacheSlot) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}

						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen resumes the pending request only if the
		// permission is now granted; otherwise the request is dropped.
		if (requestCode == PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below VERSION_CODES.M no runtime grant exists for this, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu theMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, theMenu);
		// The share item stays, shown in the bar with an icon, only when showShareActionItem is
		// set; otherwise it is removed.
		if (showShareActionItem) {
			MenuItem shareItem = theMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			theMenu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. Holding it lets
		// startRefreshProgress expand it, and a progress request made before the menu existed
		// starts here.
		if (needRefreshAction) {
			refreshMenuItem = theMenu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			theMenu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, theMenu, true);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				// This menu choice always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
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
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode;
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				String analyticsEventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio269629");
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio269629.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				String listeningText = "";
				String title = null;
				// While the service is active, its now-playing text is used unless it is empty or
				// equals no_track, and a remote current item adds its uri. Otherwise the
				// playlist's current item goes through buildListeningText, and with nothing at all
				// the theme name is used.
				if (audioService != null && audioService.isActive()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				handled = true;
				break;
			default:
				handled = false;
		}

		// Unhandled items, including the shuffle choices, fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	private void savePlaylistFile() {
		// The intent names only the file; the playlist itself reaches the manager through
		// setLoadedPlaylist.
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.SAVE",
				null, this, Audio269629_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
				"Audio269629_playlist.json");
		Audio269629_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// stop playback unless the activity is only being rotated
		if (audioService != null && audioService.isPlaying()) {
			Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (disp != null) {
				int rotation = disp.getRotation();
				// Example: created at ROTATION_0 and paused still at ROTATION_0 counts as leaving,
				// so a stop is sent. Paused at ROTATION_90 counts as a rotation, and playback
				// continues.
				if (startRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio269629.this, audioService.getClass());
					startService(intent);
				}
			}
		}
		saveListPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
		// change follows.
		retainingInstance = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarted blocks a second bind before the connection arrives; onStop clears both
		// flags so the next onStart binds again.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, Audio269629.this, SoundboardService.class);
			intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The null checks keep each receiver registered at most once per start; onStop unregisters
		// them and nulls the fields.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.dranenix.voicesofmlbb.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on leaving, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio269629_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		// Clearing serviceStarted with serviceBound lets onStart bind again after the activity
		// returns.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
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
		// Cached views are dropped; setStatusText, setCurrentTimeText and the position broadcast
		// look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// Playback stops on destruction unless a configuration change is retaining the instance.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, Audio269629.this, audioService.getClass());
			startService(intent);
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves by choice, such as pressing Home; playback stops then too
		// unless the instance is being retained.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, Audio269629.this, audioService.getClass());
			startService(intent);
		}

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here must match those onCreate reads, including "LastBad7Html".
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is saved and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach it. Closing by OK or by cancelling clears
			// showingTrackInfo.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			// Cancelling the wait dialog cancels a running lookup and clears its state.
			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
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


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five sections follows one rule: heading, divider and text show only
				// when their field is non-empty. A missing title shows track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;
					View heading;
					View line;
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted, so it runs after the new text has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_TRACK_INFO_WAIT:
				// Showing the wait dialog is what starts a lookup, and the item decides which task
				// runs.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live stream: query the server for its metadata.
						if (differsFromLastBad(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio269629TrackDownloadListener(this, item));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoCallback callback = new Audio269629TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetFileDescriptor fd = null;
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String assetFileName = item.uri;
								String folderName = playlist.folder;
								// An asset in a folder is opened by path: folder "sounds" and uri
								// "x.mp3" give "sounds/x.mp3".
								if (folderName != null && !"".equals(folderName)) {
									assetFileName = folderName + "/" + assetFileName;
								}
								fd = getAssets().openFd(assetFileName);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e1) {
								// If the asset cannot be opened, the lookup is abandoned, the wait
								// dialog removed and the uri shown as status.
								e1.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									final AudioItem item2 = item;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_WAIT);
											setStatusText(item2.uri);
										}
									});
								}
							}
						} else {
							// Items that are neither live streams nor assets are read from their
							// uri by a stream task.
							StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
							trackInfoTask = streamTrackInfoTask;
							streamTrackInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item, the wait dialog is simply removed, posted so this runs after
					// the prepare step returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_WAIT);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu theMenu) {
		MenuItem repeatModeItem = theMenu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				int resId = R.id.repeat_mode_off;
				// The current repeat mode picks which submenu entry is checked; anything other
				// than ONE_TRACK or ALL_TRACKS checks off.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem2 = submenu.findItem(resId);
				if (repeatModeItem2 != null) {
					repeatModeItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(theMenu);
	}

	private void restoreListPosition() {
		// Scrolls to the row stored under listIndex in this activity's own preferences, or 0 when
		// none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = 0;
			position = prefs.getInt("listIndex", position);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, and it is stored as 0.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// Only for expandable playlists: an EXPANDED status expands again, and a SAVED status
			// reloads the file with a one-day max age.
			PlaylistStatus status = Audio269629_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				// Only an explicit grant continues; a denial or an empty result, as when the
				// request is interrupted, just clears the pending state below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// other requests
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Does the device include phone services?
	 *
	 * @return true if device includes phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		// The device counts as phone-capable unless the TelephonyManager reports PHONE_TYPE_NONE;
		// without a manager it is assumed capable.
		boolean hasPhoneService = tm == null || tm.getPhoneType() != phoneType;
		return hasPhoneService;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshProgress() {
		boolean enableProgress = true;
		// With the refresh item available, its action view expands now; otherwise the request
		// waits in startProgressWhenActionReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			enableProgress = false;
		}
		startProgressWhenActionReady = enableProgress;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio269629.this, audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist.
				intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
				startService(intent);
				String analyticsEventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio269629");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio269629.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio269629.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// The previous and next buttons reach the service only when it holds this playlist;
			// otherwise only the list's own cursor moves and the rows redraw.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio269629.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio269629.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String message;
			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				default:
					;
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int bottom) {
		// -1 means no swatch, and the previous value is kept.
		if (swatch != -1) { toolbarSwatch = swatch; }
	}

	private boolean isPlayingThisPlaylist() {
		// True only when a service is bound, a list exists and both hold the same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Brings the cache states of the playlist's items in line with the
	 * cached files and the player's state.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * The screen whose playlist and services are reconciled; every step reads through it.
		 */
		Audio269629 audio;

		@Override
		protected void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			// Redraws only for an uncancelled run that changed something.
			if (! isCancelled() && changedResult && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles each item's cache entry with the files on disk, and with the playback
			// state when a player is bound. The loop checks isCancelled on every item, so
			// cancelling ends it early.
			boolean changed = false;
			if (audio.playlist != null && audio.audioCacheService != null) {
				boolean cacheFilesOn = CachePreferences.isCacheEnabled();
				boolean autoDownloadOn = CachePreferences.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					boolean playingThisPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem aItem = audio.playlist.getItem(index);
						if (aItem != null) {
							String uri = aItem.uri;
							boolean isCurrentAudioItem = aItem.isSameAs(currentItem);
							if (audio.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
								// A downloaded flag needs caching on and the file present, or the
								// flag is cleared. The DOWNLOADED state without the flag is
								// settled the other way: the flag is set if the file exists,
								// otherwise the state becomes NONE.
								if (cacheItem.downloaded) {
									if (!(cacheFilesOn && audio.isCachedFileAvailable(cacheItem.fileName))) {
										audio.audioCacheService.markDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheFilesOn && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.audioCacheService.markDownloaded(uri, true);
									} else {
										audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items download when auto-download is on. A PLAYING or
								// STREAMING state left on any item other than the service's
								// current one becomes STOPPED.
								if (autoDownloadOn && itemState == CacheItem.CacheState.QUEUED) {
									if (aItem.isCacheable() && !aItem.type.isLiveStream()) {
										audio.audioCacheService.download(aItem.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentAudioItem)) {
									audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused. These writes count as a change
							// even when the state was already so.
							if (playingThisPlaylist && isCurrentAudioItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the disk reconciliation runs.
					int count = audio.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem aItem = audio.playlist.getItem(index);
						if (aItem != null) {
							String uri = aItem.uri;
							if (audio.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(cacheFilesOn && audio.isCachedFileAvailable(cacheItem.fileName))) {
										audio.audioCacheService.markDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheFilesOn && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.audioCacheService.markDownloaded(uri, true);
									} else {
										audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			Boolean result = changed;
			return result;
		}

	}
	/**
	 * Codes 1 to 3 serve both as the stored pending request and as permission request codes; 50
	 * marks the result from the write-settings screen.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	private static final int PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_TRACK_INFO_WAIT = 3;
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
			}
		}

	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist;
				// playNow is computed before the list is replaced: true when the service has no
				// playlist, or holds the one this screen showed until now.
				boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The current repeat and shuffle modes are read before the swap and applied to the
				// new list, so the user's modes carry over.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Audio269629_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded list is written back to its file at once; for an expanded one,
					// expandPlaylist already asked for a save after expanding.
					savePlaylistFile();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// not loaded, expand it instead
				expandPlaylist();
			} else if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist newPlaylist;
				boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Audio269629_PlaylistManager.getLoadedPlaylist();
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
				// Ends the refresh progress whether or not a playlist came back.
				stopRefreshProgress();
			} else if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf needs the status extra to be a PlaylistStatus constant name; only
					// ERROR_EXPANDING has an effect, ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
					}
				}
			}
		}

	}
}
