/*
 * Runs a soundboard screen that lists a playlist in a RecyclerView and drives playback through a
 * bound AudioService by sending it play, pause, stop, next and previous intents that carry a track
 * index. The playlist is built straight from bundled resource arrays, or, when those arrays are
 * expandable, comes from the playlist manager service, whose load, expand and error results arrive
 * as local broadcasts. onStart binds the service and registers three receivers; onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters them. Context-menu actions set
 * ringtones, share, download or delete cached files and open a track-info dialog filled by
 * background tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Receives list taps and long-press menus from PlaylistAdapter and transport-button clicks from
 * the layout, and routes all three to the same playlist and service fields.
 */
public class Audio461397 extends AndromoActivity implements
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	/**
	 * Appended to the lowercased app name by getEventName, giving "soundboard_event".
	 */
	private static final String EVENT_SUFFIX = "_event";

	/**
	 * Serves as the analytics label and as the prefix of the per-activity cache file name,
	 * "Audio461397_cache.dat", that cacheConnection passes to mergeAndDelete.
	 */
	private static final String TAG = "Audio461397";

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog both switch on
	 * them, so each must stay unique among this activity's dialogs.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request codes
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	/**
	 * These three values are used twice: requestRingtone passes the type as the permission request
	 * code, and both requestRingtone and onRequestPermissionsResult map each one back to a
	 * RingtoneManager type.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Cache service broadcast receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Cache Sync Task
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services are read; it must be set before execute, because
		 * doInBackground dereferences it with no null check.
		 */
		Audio461397 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks every playlist item and reconciles its cache-service state with the cache
		 * preferences, the files on disk and the bound audio service. It returns Boolean true when
		 * any state was written, which tells onPostExecute to redraw. Each item is preceded by an
		 * isCancelled check, so the cancel issued in onStop stops the walk between tracks.
		 */
		@Override
		protected final Object doInBackground(Object[] objects)
		{
			// Set by every branch that writes to the cache service, then returned boxed as a
			// Boolean.
			boolean changed = false;

			// Both objects are needed because the loops read the playlist and query the cache
			// service for every item.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Set the status of each track in the cache service based on user preferences
				// and information (in cacheService, audioService, and playlist).  For example,
				// if a track is designated for save, but shouldn't be (because the preference
				// is turned off) then un-designate that track.  Or if a track is marked as
				// playing but isn't the current one, change the status to stopped.
				boolean isAutoDownload = CachePreferences.isAutoDownloadEnabled();
				// With saving to storage turned off, every item that is marked downloaded, or is
				// in the DOWNLOADED state, is demoted below, whether or not its file still exists.
				boolean isSaveToSdCard = CachePreferences.isCacheEnabled();
				boolean isCurrentPlaylist = false;

				// With no bound audio service there is no current track, so the else branch does
				// only the download cleanup and leaves playing states alone.
				if (activity.audioService != null)
				{
					// The service's playlist must have the same identity as ours before its
					// current item means anything for this list.
					isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item; isCurrentTrack is in any case only acted on together with
					// isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int j = 0; j < count; j++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(j);

						if (audioItem != null)
						{
							String trackUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);

							// Tracks the cache service doesn't know skip the cleanup but still
							// reach the playing-state sync further down.
							if (activity.audioCacheService.isInCache(trackUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

								// A downloaded flag whose file is missing, or that is set while
								// saving is off, is cleared; for example, a file deleted from
								// storage while the flag stayed set becomes not downloaded here.
								if (cacheItem.downloaded)
								{
									// Delete if not save to SDCard or not on disk
									boolean deleteCache  = false;

									if (!isSaveToSdCard)
									{
										deleteCache = true;
									}
									else if (!activity.isCacheFileOnDisk(cacheItem.fileName))
									{
										deleteCache = true;
									}

									if (deleteCache)
									{
										activity.audioCacheService.markDownloaded(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Delete if not save to SDCard or not on disk
									boolean deleteCache  = false;

									if (!isSaveToSdCard)
									{
										deleteCache = true;
									}
									else if (!activity.isCacheFileOnDisk(cacheItem.fileName))
									{
										deleteCache = true;
									}

									// A DOWNLOADED state without the flag is either reset to NONE
									// or made consistent by setting the flag; changed is set in
									// both cases, so this state always causes a redraw.
									if (deleteCache)
										activity.audioCacheService.setCacheStatus(trackUri, CacheItem.CacheState.NONE);
									else
										activity.audioCacheService.markDownloaded(trackUri, true);

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued track is only started when auto-download is on and the
								// item is cacheable and not a live stream.
								if (isAutoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									// Track is waiting to be downloaded, and we want to download tracks automatically
									if (audioItem.isCacheable())
										if (!audioItem.type.isLiveStream())
											activity.audioCacheService.download(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// Set status to Stopped if this track isn't the right one
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										// Any PLAYING or STREAMING mark on a track that is not the
										// service's current track of this playlist is turned into
										// STOPPED.
										activity.audioCacheService.setCacheStatus(trackUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Make sure this track's status in cacheService is correct
							if (isCurrentPlaylist && isCurrentTrack)
							{
								// STREAMING or PLAYING is written on every pass while the current
								// track plays, so changed is true on each run during playback and
								// the list redraws each time.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setCacheStatus(trackUri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setCacheStatus(trackUri, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else
								{
									// A current track that is neither playing nor paused keeps
									// whatever state the cache service already holds; only PAUSED
									// is written here.
									if (activity.audioService.isPaused())
									{
										// Paused
										activity.audioCacheService.setCacheStatus(trackUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Same download cleanup as the branch above, without the queued-download and
					// playing-state handling, since no audio service is bound.
					int count = activity.playlist.size();

					for (int j = 0; j < count; j++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(j);

						if (audioItem != null)
						{
							String trackUri = audioItem.uri;

							if (activity.audioCacheService.isInCache(trackUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

								if (cacheItem.downloaded)
								{
									// Delete if not save to SDCard or not on disk
									boolean deleteCache  = false;

									if (!isSaveToSdCard)
									{
										deleteCache = true;
									}
									else if (!activity.isCacheFileOnDisk(cacheItem.fileName))
									{
										deleteCache = true;
									}

									if (deleteCache)
									{
										activity.audioCacheService.markDownloaded(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Delete if not save to SDCard or not on disk
									boolean deleteCache  = false;

									if (!isSaveToSdCard)
									{
										deleteCache = true;
									}
									else if (!activity.isCacheFileOnDisk(cacheItem.fileName))
									{
										deleteCache = true;
									}

									if (deleteCache)
										activity.audioCacheService.setCacheStatus(trackUri, CacheItem.CacheState.NONE);
									else
										activity.audioCacheService.markDownloaded(trackUri, true);

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				// No cache service
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			// Unboxes the Boolean returned by doInBackground.
			Boolean result = (Boolean)obj;

			// A task cancelled after doInBackground finished leaves the list untouched.
			if (isCancelled())
				return;

			// notifyDataSetChanged redraws every row so each picks up its new cache state.
			if (result)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested keeps onStart and
	 * playItem from binding a second time while a bind is pending, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private PlaylistHolder playlistHolder;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced wholesale in onServiceConnected and in PlaylistManagerReceiver, and pushed to the
	 * service with setPlaylist before each play request.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Reused by setRepeatMode so repeated repeat-mode taps update one toast instead of queueing
	 * several.
	 */
	private Toast toast = null;
	private int flagsA = -536870913;
	private int flagsB = -536870913;
	/**
	 * Cleared in onPause and set later in onRetainCustomNonConfigurationInstance; onDestroy and
	 * onUserLeaveHint only stop playback while it is false, so only a recreation after the last
	 * pause keeps audio running.
	 */
	private boolean retainingInstance;
	/**
	 * Each flag gates both adding its context-menu entry and acting on that entry when it is
	 * chosen.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * True when the bundled track arrays are expandable; it decides whether the playlist goes
	 * through the playlist manager, is saved in onStop and is reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Hold one ringtone request across the permission and settings round trips; -1 means none, and
	 * every finish, refusal or cancel path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefresh ran before the refresh item existed; onCreateOptionsMenu then shows
	 * the progress and the bundle carries it across recreation.
	 */
	private boolean progressRunning;
	private boolean needRefreshAction;

	private int swatchColor;
	/**
	 * -1 means not read yet; onCreate fills it from ThemeHelper and the share fallback uses it to
	 * name the theme.
	 */
	int themeColor = -1;

	private boolean blinkVisible;
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text passed to setTrackTitle; saved in the bundle and shown again by onCreate.
	 */
	private String statusText;

	// Track Info task
	AudioItem trackInfoItem;
	/**
	 * trackInfoItem is non-null from the context-menu pick until showTrackInfo or a cancel clears
	 * it; onSaveInstanceState saves it, so a recreated activity knows that a lookup was in
	 * progress.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view, restored by a posted scrollTo and reset to
	 * 0 for each new result.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by differsFromLastBad: a live stream whose uri equals it skips the network lookup
	 * and gets empty info instead.
	 */
	volatile String lastBadHtml;

	// Cache task
	private boolean cacheBound = false;
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or -1; onServiceConnected or
	 * refreshList, whichever first sees both a playlist and a service, uses it once and resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the info dialog is open; onPrepareDialog only fills the views then, and onCreate
	 * asks for a playlist no older than 0 ms while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * True only on a fresh launch, meaning no saved state and not opened from a notification; the
	 * first moment with both playlist and service then plays track 0.
	 */
	private boolean refreshOnStart;

	private static AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();


	private static boolean ready = true;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Stores the service, then reconciles playlists: a non-empty service playlist with our
		// identity replaces ours, and anything else gets ours copied in. Only after that does it
		// start the pending autoplay track or, on a fresh launch, track 0.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Initialize the Audio Service
			ServiceBinder binder = (ServiceBinder) service;
			// audioService is checked for null below before any playlist work.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// See if service is playing something that we should show
			// instead of what the activity wants to play
			if ((playlist != null) && (audioService != null))
			{
				// Copy the playlist to the service, or get the service's
				// playlist
				Playlist servicePlaylist = audioService.getPlaylist();

				// The service will initialize to a playlist with no items,
				// so make sure that there is something
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Service has a non-empty playlist -- make it ours
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance means that index changes made by the
						// service show up in this activity's list.
						playlist = servicePlaylist;
						// Every play path in this activity writes playerType 1 together with
						// setAutoPlay(false) before the service is asked to act.
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						// Make UI consistent with playlist
						PlaylistAdapter playlistAdapter =
								(PlaylistAdapter)recyclerView.getAdapter();

						// The adapter is only installed by refreshList, so it is checked here.
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Copy our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// Autoplay if there is a specific track to play
				if (autoPlayTrack >= 0)
				{
					// Resetting autoPlayTrack and refreshOnStart makes this a one-shot;
					// refreshList checks the same fields, so the track doesn't start twice.
					playItem(autoPlayTrack);
					autoPlayTrack = -1;

					// No auto refresh as well
					refreshOnStart = false;
				}
				else if (refreshOnStart)
				{
					// Even if the service has something else playing,
					// start what the activity wants to play
					playItem(0);
					refreshOnStart = false;
				}
			}
		}

		// Clearing serviceBound lets onStop skip unbindService for a connection that is already
		// gone.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// Points the cache service at the shared "audio_cache.dat" file, then hands it the
			// per-activity file name built from TAG.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(TAG + "_cache.dat");
		}

		// playlistHolder is dropped together with the cache binding.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistHolder = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible so the elapsed time blinks;
	 * before the view is found it does nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				int visibility;

				if (blinkVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;

				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself every
	 * 1000 ms only while the service reports playing, so it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int msec = audioService.getCurrentPosition();

					// A position of -1 shows "0:00" instead of a formatted time.
					if (msec != -1)
					{
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					}
					else
					{
						seekBar.setProgress(msec);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}

		// Looks the label up lazily on first use and keeps it in currentTimeView for later ticks
		// and broadcasts.
		private void setCurrentTime(String timeString)
		{
			// Display current playback position
			if (currentTimeView == null)
				currentTimeView = (TextView)findViewById(R.id.time_current);

			if (currentTimeView != null)
				currentTimeView.setText(timeString);
		}
	};

	/**
	 * Group ids 1 to 4 added here are the ids onContextItemSelected switches on, and each entry's
	 * item id is the list position, which that handler uses as the playlist index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu prePlayMenu, int position)
	{
		// Sanity check position
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem priorityAudioItem = playlist.getItem(position);

		// A null item still gets a menu, titled with the generic context-menu string.
		if (priorityAudioItem == null)
			prePlayMenu.setHeaderTitle(R.string.audio_context_menu_title);
		else
			prePlayMenu.setHeaderTitle(priorityAudioItem.title);

		// The ringtone entry also needs a phone radio, as setRingtone would refuse it anyway.
		if (showRingtoneMenu && hasCellular())
			prePlayMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (showNotificationMenu)
			prePlayMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (showAlarmMenu)
			prePlayMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (showShareMenu)
			prePlayMenu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio461397_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	/**
	 * Builds share text: the title, then a parenthesised, comma-separated list of whichever of
	 * album, artist and year are non-empty, in that order, then the uri for remote items. For
	 * example, title "Intro" with artist "Bo" and year "Y" gives "Intro (Bo, Y)". An empty title
	 * falls back to the uri, a null item to "", and the result is wrapped in the listening_to
	 * string.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String title;

		if (audioItem != null)
		{
			if ((audioItem.title == null) || (audioItem.title.length() <= 0))
			{
				if ((audioItem.uri == null) || (audioItem.uri.length() <= 0))
					title = "";
				else
					title = audioItem.uri;
			}
			else
			{
				title = audioItem.title;
				boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
				boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
				boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					// Say something more
					title += " (";

					if (hasAlbum)
					{
						title += audioItem.album;

						if (hasArtist)
							title += ", " + audioItem.artist;

						if (hasYear)
							title += ", " + audioItem.year;
					}
					else if (hasArtist)
					{
						title += audioItem.artist;

						if (hasYear)
							title += ", " + audioItem.year;
					}
					else if (hasYear)
					{
						title += audioItem.year;
					}

					title += ")";
				}

				// Only reached when a title exists; an untitled item already uses its uri as the
				// whole title.
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += audioItem.uri;
				}
			}
		}
		else
			title = "";

		String msg = getString(R.string.listening_to, title);
		return msg;
	}

	/**
	 * After the write-settings screen, a grant resumes the pending request through
	 * requestRingtone, which may still ask for storage permission; a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Returning from write permission request
			if (canWriteSettings())
			{
				// Process requestRingtone
				if ((pendingType != -1) && (pendingIndex != -1))
					requestRingtone(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves the stored cache name to a local path through the cache service and checks that the
	 * file exists; it is false with no cache service or an empty name, so the sync task treats
	 * those as missing and clears the download mark.
	 */
	private boolean isCacheFileOnDisk(String cachedFilePath)
	{
		boolean result = false;

		if (audioCacheService != null)
			if ((cachedFilePath != null) && (cachedFilePath.length() > 0))
			{
				String fileName = audioCacheService.getLocalPath(cachedFilePath);
				File file = new File(fileName);

				if (file.exists())
					result = true;
			}

		return result;
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml; a null url yields false, which
	 * onPrepareDialog handles by showing empty info.
	 */
	private boolean differsFromLastBad(String url)
	{
		boolean result = false;

		if ((url != null) && !url.equals(lastBadHtml))
			result = true;

		return result;
	}

	/** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
	void finishTrackInfoLoad()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
	void refreshTrackInfoViews()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** Makes the track-info dialog open at its top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * True only when the bound service holds a playlist with the same identity as ours; the prev
	 * and next buttons and AudioServiceReceiver use it to choose between the service and the local
	 * playlist.
	 */
	private boolean isCurrentPlaylistLoaded()
	{
		boolean result = false;

		if ((audioService != null) && (playlist != null))
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
				result = true;

		return result;
	}

	/**
	 * Before Android M the WRITE_SETTINGS permission is granted at install, so only M and later
	 * need the runtime check.
	 */
	private boolean canWriteSettings()
	{
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return result;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only or removed card yields false.
	 */
	private static boolean isStorageMounted()
	{
		boolean result = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
			result = true;

		return result;
	}

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE. Without it, the method shows a
	 * rationale or asks directly, using the type as request code so onRequestPermissionsResult can
	 * finish the job; with it, the sound is set right away and the pending pair cleared.
	 */
	private void requestRingtone(final int type, final int index)
	{
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// True after an earlier denial, so the user reads the reason before the system prompt
			// appears again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why we need storage access before asking
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new
						DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Uses pendingType, set at the top of this method, as the
										// request code.
										ActivityCompat.requestPermissions(Audio461397.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
										break;
									}

									// The negative button and any other button both drop the
									// pending request.
									default:
									{
										pendingType = -1;
										pendingIndex = -1;
										break;
									}
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener = new
						DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						};

				showPermissionDialog(message, listener, cancelListener);
				return;
			}

			// The request code is the type, 1 to 3, which onRequestPermissionsResult maps to a
			// RingtoneManager type.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		// A type other than the three codes sets nothing, and the pending pair is still cleared
		// below.
		switch (type)
		{
			case RINGTONE_PERMISSION_REQUEST_CODE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_PERMISSION_REQUEST_CODE:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package; the
	 * pending pair survives until onActivityResult decides, while Cancel or a dismiss clears it.
	 */
	private void requestWriteSettings(final int type, final int index)
	{
		pendingType = type;
		pendingIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new
				DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Open the system write settings screen for this app
								Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri makes the settings screen open on this app's own
								// write-settings toggle.
								requestIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
								startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener = new
				DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Clears the lookup state at once, then, on the main thread, closes the progress dialog, fills
	 * the trackInfo fields and shows the info dialog. A real DownloadResult adds the station's
	 * song title under the item title and a block of status, listener and bitrate lines. Artist,
	 * album and year are always blanked here, so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Cleanup
		trackInfoTask = null;
		trackInfoItem = null;

		// Display it
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";

					if ((result != null) && (result != DownloadResult.empty()))
					{
						// Make shoutcast suffix
						String fullLine = System.getProperty("line.separator");
						String stationName = result.getSongTitle();

						if (stationName.length() > 0)
							trackInfoTitle = item.title + fullLine + fullLine + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						String credit;

						// A non-zero status is reported as online, zero as offline.
						if (result.status != 0)
							credit = getString(R.string.metadata_status_online);
						else
							credit = getString(R.string.metadata_status_offline);

						// Get number of concurrent listeners
						int currentListeners = result.currentListeners;
						credit += fullLine + getString(R.string.metadata_current_listeners,
								Integer.valueOf(currentListeners), Integer.valueOf(result.uniqueListeners));

						// Peak number of listeners
						credit += fullLine + getString(R.string.metadata_peak_listeners,
								Integer.valueOf(result.peakListeners));

						// Find out, if listed, what's the max possible
						int listenerLimit = result.maxListeners;
						credit += fullLine + getString(R.string.metadata_max_listeners, Integer.valueOf(listenerLimit));

						int bitrate = result.bitrate;
						credit += fullLine + getString(R.string.metadata_bitrate, Integer.valueOf(bitrate));
						shoutcast = credit;
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens the dialog at its top.
					trackInfoScrollY = 0;

					// Show dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Plays the tapped row and logs a "Play" analytics event.
	 */
	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playItem(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", TAG);
	}

	/**
	 * Returns "soundboard_event".
	 */
	private static String getEventName()
	{
		String appName = "Soundboard";
		String name = appName.toLowerCase() + EVENT_SUFFIX;
		return name;
	}

	/**
	 * Play hands the whole playlist to the service and starts it at the playlist's current index,
	 * or 0 with no playlist. Prev and next go through the service only when it already holds this
	 * playlist; otherwise they just move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;

				// Building the intent from the service's own action and class sends the command to
				// the same service type that is bound.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", TAG);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service is on another playlist, the local selection moves without starting
			// playback.
			if (isCurrentPlaylistLoaded())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistLoaded())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode;

			if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and toasted
			// by setRepeatMode.
			Playlist.RepeatMode repeatMode = resolveRepeatMode();

			switch (repeatMode)
			{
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

	/**
	 * The group id picks the action and the item id is the playlist index. Ringtone groups go
	 * through requestWriteSettings when WRITE_SETTINGS is missing, otherwise through
	 * requestRingtone. Groups 11 to 19 download, play, pause, stop, reset progress or delete,
	 * falling back to intents to AudioCacheService when the cache service isn't bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// Items with id -1 carry no playlist index and go to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		if (groupId == 6)
		{
			// Get track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);

				if (audioItem != null)
				{
					// trackInfoItem must be set before showDialog, because onPrepareDialog reads
					// it to choose and start the lookup task.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:
				if (showRingtoneMenu)
				{
					if (canWriteSettings())
						requestRingtone(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
					else
						requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
				}
				break;

			case 2:
				if (showNotificationMenu)
				{
					if (canWriteSettings())
						requestRingtone(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
					else
						requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
				}
				break;

			case 3:
				if (showAlarmMenu)
				{
					if (canWriteSettings())
						requestRingtone(ALARM_PERMISSION_REQUEST_CODE, itemId);
					else
						requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, itemId);
				}
				break;

			case 4:
				if (showShareMenu)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							String msg = describeItem(audioItem);

							// An empty description falls back to the listening_to text built from
							// the theme name.
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case 11:
				// Download the track and play it when done
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents with the same code and an equal intent resolve to one
						// instance whose extras aren't replaced, so shared codes would mix up
						// requests.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

						if (currentPlaylist != null)
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
								Audio461397_PlaylistManager.getPrefix());

						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);

						// Nests a PendingIntent for loading the saved playlist file inside
						// playIntent, with its own fresh request code.
						Intent loadIntent = Audio461397_PlaylistManager.createLoadIntent(this,
								"Audio461397_playlist.json");
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null)
						{
							// With the cache service bound it is called directly; otherwise a
							// DOWNLOAD intent carries the uri and the autoplay PendingIntent to
							// the service through startService.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", TAG);
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 12:
				// Download the track
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.download(audioItem.uri);
					}
				}
				break;

			case 13:
				// Cancel the download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			// Both groups play the chosen track and log a "Play" event.
			case 14:
			case 15:
				playItem(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", TAG);
				break;

			// Pause and stop only act when the service holds this playlist and the chosen row is
			// its current track, so the same entry on another row does nothing.
			case 16:
				// Pause the current track
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop the current track
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Rewinds the live player only for the current track; any other track just has its
			// stored cache progress set to 0, and without a cache service nothing changes.
			case 18:
				// Reset the track's progress
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					// The current track also gets its cache progress zeroed, so the row and the
					// player agree.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes through the bound cache service, or sends a DELETE intent with the uri when
			// it isn't bound.
			case 19:
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteCache(audioItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Sets the playlist's current index, then fetches the item through the adapter; with no item
	 * or no service it stops there. Otherwise it pushes the playlist to the service, starts it at
	 * the index and binds again if the binding was lost.
	 */
	private void playItem(int index)
	{
		// Set our playlist to the indexed item
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Needs recyclerView from onCreate; the adapter itself may still be null before
		// refreshList.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = null;

		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(index);

		// Can't proceed if there's no item to play
		if (audioItem == null)
			return;

		if (audioService != null)
		{
			// Make sure service has our current playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			// Start the service
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropping the cached title view makes setTrackTitle look it up again.
			titleView = null;

			// The play intent doubles as the bind intent; serviceBindRequested keeps onStart from
			// issuing a second bind.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets up the list, restores dialog and refresh state, reads the autoplay extras, then gets a
	 * playlist in one of three ways: from the playlist manager when the arrays are expandable and
	 * no load is running; built directly from the resource arrays when they aren't; or, when a
	 * load or expand is already running, by waiting for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize Local Broadcast Manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize toolbar
		setToolbarTitle(R.string.Audio461397_activity_title);

		// Set up content view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// This improves performance if changes in content don't change
		// the layout size
		recyclerView.setHasFixedSize(true);

		// Set layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only read once per instance; -1 marks it as not set yet.
		if (themeColor == -1)
			themeColor = ThemeHelper.getThemeColor(this);

		boolean waitingForTrackInfo = false;

		// Restore prior state
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved trackInfoItem means a lookup was under way; it makes the playlist load below
			// accept only a playlist no older than 0 ms.
			if (trackInfoItem != null)
				waitingForTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			progressRunning =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay any specific track set, or restore last position in list
		Intent intent = getIntent();

		boolean restoredFromNotification = false;

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// See if we were launched from a notification
			restoredFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only a fresh launch that didn't come from a notification plays track 0 on its own.
		if ((savedInstanceState == null) && !restoredFromNotification)
			refreshOnStart = true;

		if (!Audio461397_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio461397_track_types,
					R.array.Audio461397_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist; accept one up to a day old unless
				// track info is being shown
				long ageMillis;

				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
				if (showingTrackInfo || waitingForTrackInfo)
					ageMillis = 0;
				else
					ageMillis = DateUtils.DAY_IN_MILLIS;

				startPlaylistLoad(ageMillis);
			}
			else
			{
				// Build the playlist from the bundled track arrays
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The same id is given to the expander in expandPlaylist.
				playlistExpander.id = "Audio461397/playlist_43";
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Audio461397_track_files,
						R.array.Audio461397_track_titles,
						R.array.Audio461397_track_descriptions,
						R.array.Audio461397_track_types);
				playlistExpander.source = Playlist.PlaylistSource.MANUAL;

				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				playlistExpander.shuffleMode = shuffleMode;

				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				playlistExpander.repeatMode = repeatMode;

				playlistExpander.className = getClass().getName();
				playlist = playlistExpander.build();
				// Installs the adapter and handles any pending autoplay.
				refreshList();
			}
		}
		else
		{
			// A load or expand is already running, so the playlist will only arrive through
			// PlaylistManagerReceiver; the refresh flags are set only on a first launch.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio461397_track_types,
						R.array.Audio461397_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio461397_PlaylistManager.isExpanding(this))
			{
				// Show refresh progress
				showRefresh();
			}
		}

		// Hardware volume keys then control music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get initial screen orientation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// Captured so onPause can tell a rotation from leaving the screen.
		if (display != null)
			initialRotation = display.getRotation();
	}

	private int initialRotation = -1;

	/**
	 * Builds each dialog once until removeDialog drops it. Both OK and cancel on the info dialog
	 * clear showingTrackInfo, and cancelling the progress dialog cancels the lookup task and
	 * removes the dialog, so the next request builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Inflated with no parent because the dialog supplies the container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling clears trackInfoItem, so onSaveInstanceState won't save a lookup to
				// resume.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Stop task
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Removes the share or refresh items that don't apply; when refresh stays, the item is kept
	 * and a refresh requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// needRefreshAction is true only for expandable playlists, the only ones the refresh
		// action can expand.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressRunning)
				showRefresh();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback only when the activity is not being recreated, then cancels any lookup with
	 * interruption and drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		// Stop playback unless the activity is being recreated
		if ((audioService != null) && !retainingInstance)
			if (audioService.isPlaying())
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that set handled are consumed here; all others go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		boolean refreshClicked = false;
		boolean goTo = false;
		Intent shareIntent;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			// Saves the scroll position first so refreshList can return to it when the expanded
			// playlist arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				handled = true;
				refreshClicked = true;
				break;

			case R.id.stop:
				// Stop playback
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			// Prefers the service's now-playing text while it is active, skipping the no_track
			// text and adding the uri of a remote item. Otherwise it describes the playlist's
			// current item, and as a last resort it names the theme.
			case R.id.share:
				String msg = "";

				if ((audioService != null) && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.isRemote())
					{
						if (msg.length() > 0)
							msg += " ";

						msg += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int songId = playlist.getCurrentIndex();

					if (songId != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						msg = describeItem(audioItem);
					}
				}

				if (msg.length() == 0)
				{
					// Show app name
					msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.goto_current_track:
				goTo = true;
				handled = true;
				break;
		}

		boolean result;

		if (handled)
		{
			if (goTo)
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			if (refreshClicked)
			{
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", TAG);
			}

			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Stops playback when the screen is left while playing, except on a rotation: a rotation
	 * different from the one captured in onCreate counts as a configuration change. For example,
	 * created at ROTATION_0 (0) and paused at ROTATION_90 (1) keeps playing, while pausing at 0
	 * stops it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (audioService != null)
			if (audioService.isPlaying())
			{
				// Check rotation
				Display display =
						((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null)
				{
					int rotation = display.getRotation();

					// Stop playback if not just rotating
					if (initialRotation == rotation)
					{
						Intent cancelIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(cancelIntent);
					}
				}
			}

		saveScrollPosition();
		// Cleared here so only a recreation signalled after this pause keeps playback alive in
		// onDestroy.
		retainingInstance = false;
	}

	/**
	 * Runs before each showing. For the info dialog it fills the title and shows the artist,
	 * album, year, shoutcast and description rows only when their text is non-empty, showing or
	 * hiding heading, rule and text together. For the progress dialog it starts the lookup suited
	 * to the item: StreamInfoTask for live streams, AssetTrackInfoTask for assets and
	 * StreamTrackInfoTask for other uris.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null))
				{
					// Set the track title
					TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					CharSequence title;

					// An empty or null title shows the track_has_no_title string.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);

					if (trackTitleView != null)
						trackTitleView.setText(title);

					// Handle artist/album/year
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView =  trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =  (TextView)trackInfoView.findViewById(R.id.artist_text);
					int visibility;

					// Each of the five sections follows the same pattern: VISIBLE with text when
					// the field is non-empty, and GONE for all three views when it isn't.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						visibility = View.VISIBLE;

						if (artistHeadingView != null)
							artistHeadingView.setVisibility(visibility);

						if (artistLineView != null)
							artistLineView.setVisibility(visibility);

						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if (artistHeadingView != null)
							artistHeadingView.setVisibility(visibility);

						if (artistLineView != null)
							artistLineView.setVisibility(visibility);

						if (artistTextView != null)
							artistTextView.setVisibility(visibility);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView =  trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView =  (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						visibility = View.VISIBLE;

						if (albumHeadingView != null)
							albumHeadingView.setVisibility(visibility);

						if (albumLineView != null)
							albumLineView.setVisibility(visibility);

						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if (albumHeadingView != null)
							albumHeadingView.setVisibility(visibility);

						if (albumLineView != null)
							albumLineView.setVisibility(visibility);

						if (albumTextView != null)
							albumTextView.setVisibility(visibility);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView =  trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView =  (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						visibility = View.VISIBLE;

						if (yearHeadingView != null)
							yearHeadingView.setVisibility(visibility);

						if (yearLineView != null)
							yearLineView.setVisibility(visibility);

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if (yearHeadingView != null)
							yearHeadingView.setVisibility(visibility);

						if (yearLineView != null)
							yearLineView.setVisibility(visibility);

						if (yearTextView != null)
							yearTextView.setVisibility(visibility);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView =  trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =  (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						visibility = View.VISIBLE;

						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(visibility);

						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(visibility);

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(visibility);

						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(visibility);

						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(visibility);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView =  trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =  (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						visibility = View.VISIBLE;

						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(visibility);

						if (descriptionLineView != null)
							descriptionLineView.setVisibility(visibility);

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(visibility);

							// Posted so the scroll runs after the view is laid out, restoring the
							// offset saved across recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						visibility = View.GONE;

						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(visibility);

						if (descriptionLineView != null)
							descriptionLineView.setVisibility(visibility);

						if (descriptionTextView != null)
							descriptionTextView.setVisibility(visibility);
					}
				}

				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (trackInfoItem != null)
				{
					// Live streams skip the query when their uri equals the last failing one and
					// show empty info at once.
					if (trackInfoItem.type.isLiveStream())
					{
						// Only query the stream if it didn't fail last time
						if (differsFromLastBad(trackInfoItem.uri))
						{
							final AudioItem item = trackInfoItem;

							Downloader.DownloadListener callback =
									new Audio461397TrackInfoDownloadListener(this, item);

							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							String[] params = new String [] { item.uri };
							streamTask.execute(params);
						}
						else
						{
							// Skip downloading track info -- last one failed
							showTrackInfo(trackInfoItem, DownloadResult.empty());
							break;
						}
					}
					else
					{
						// Not a live stream: read the track's own metadata
						final AudioItem item = trackInfoItem;
						TrackInfoCallback callback =
								new Audio461397TrackInfoLoadedCallback(this, item);

						// Asset paths are relative to the playlist folder when one is set; for
						// example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
						if (item.isAsset())
						{
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							trackInfoTask = assetTask;

							try
							{
								String pathName = item.uri;
								String folderName = playlist.folder;

								if ((folderName != null) && !"".equals(folderName))
									pathName = folderName + "/" + pathName;

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(pathName);
								AssetFileDescriptor[] params = new AssetFileDescriptor[] {
										assetFileDescriptor
								};

								assetTask.execute(params);
							}
							catch (IOException e)
							{
								// On a failed open the lookup state is cleared and empty info is
								// shown, posted so it runs after this prepare call returns.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, DownloadResult.empty());
										}
									});

								break;
							}
						}
						else
						{
							StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
							trackInfoTask = streamTask;
							String[] params = new String [] { item.uri };
							streamTask.execute(params);
						}
					}
				}
				else if (handler != null)
				{
					// With no item to look up, the progress dialog is removed on a later
					// main-thread pass instead of during its own prepare.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}

				break;
		}
	}

	/**
	 * Checks the repeat submenu item that matches the resolved mode; any mode outside the three
	 * shows as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result;
		int checkedItemId;
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = resolveRepeatMode();

				switch (repeatMode)
				{
					default:
					case OFF:
					{
						checkedItemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						checkedItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						checkedItemId = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem checkedItem = repeatSubMenu.findItem(checkedItemId);

				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by requestRingtone; a grant finishes the
	 * request with pendingIndex.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_CODE:
				if ((grantResults.length > 0) && (grantResults[0] ==  PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				if ((grantResults.length > 0) && (grantResults[0] ==  PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;


			case ALARM_PERMISSION_REQUEST_CODE:
				if ((grantResults.length > 0) && (grantResults[0] ==  PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;


			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared after every result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * For expandable playlists, follows the manager's stored status: expand again after EXPANDED,
	 * or reload a playlist up to a day old after SAVED; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status =
					Audio461397_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
	 * Marks the coming destroy as a recreation, so onDestroy leaves playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
	 * while the dialog shows; otherwise the key is left out and onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

				if (trackInfoScrollView != null)
				{
					trackInfoScrollY = trackInfoScrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh button / action
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);

		// Need refresh action
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Playlist is expandable
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service unless it is bound or a bind is pending, then creates and registers each
	 * receiver only when its field is null; onStop unregisters and nulls them, so each start and
	 * stop pair registers each receiver exactly once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get preferences for stream
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the service
		if (!serviceBound && !serviceBindRequested)
		{
			// Set before bindService so playItem won't bind again while this bind is pending.
			serviceBindRequested = true;
			// The bind targets SoundboardService with its START action and player type 1.
			Intent bindIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
					SoundboardService.class);
			bindIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up and initialize broadcast receivers
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioServiceReceiver.AUDIO_BROADCAST_STATE_CHANGED);
			filter.addAction(AudioServiceReceiver.AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AudioServiceReceiver.AUDIO_BROADCAST_POSITION_CHANGED);
			filter.addAction(AudioServiceReceiver.AUDIO_BROADCAST_TRACK_CHANGED);
			filter.addAction(AudioServiceReceiver.AUDIO_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET_ACTION);
			filter.addAction(SetRingtoneReceiver.RINGTONE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED_ACTION);
			filter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED_ACTION);
			filter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PlaylistManagerReceiver.ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, so a save
	 * doesn't overlap a running expand.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
			if (!Audio461397_PlaylistManager
					.isSavingOrExpanding(this))
				savePlaylist();

		// Cancel the cache sync task
		if (cacheSyncTask != null)
		{
			// Cancelling here keeps the sync task from touching the list after the activity stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only a live connection and resets both flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Reset partial renderings
		titleView = null;
		// Views are found again lazily after restart.
		seekBar = null;

		// Remove activity progress bar
		hideRefresh();
	}

	/**
	 * backgroundColor -1 leaves the stored swatch color unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
			swatchColor = backgroundColor;
	}

	/**
	 * A user-initiated leave stops playback unless the activity is being recreated.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null)
			// Don't stop if the activity is being recreated
			if ((audioService != null) && !retainingInstance)
				if (audioService.isPlaying())
				{
					Intent cancelIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(cancelIntent);
				}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Scrolls to the row saved under "listIndex" in this activity's private preferences, 0 if
	 * none.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		int index = 0;

		if (preferences != null)
		{
			index = preferences.getInt("listIndex", 0);

			// Restore position
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row under "listIndex"; restoreScrollPosition, called from
	 * refreshList, reads it back.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION means no row is fully visible, stored as 0.
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				// Save position
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					// commit writes synchronously, so the value is on disk before a later onCreate
					// of a new instance reads it.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Updates statusText as well as the view, so the text also survives recreation through the
	 * bundle.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Starts the manager's LOAD for "Audio461397_playlist.json" with ageMillis as the maximum age;
	 * the answer comes back as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long ageMillis)
	{
		// Load most recent saved playlist
		Intent playlistLoadIntent = new Intent(
				"com.dranenix.voicesofmlbb.Audio461397.PlaylistManager.action.LOAD",
				null, this,
				Audio461397_PlaylistManager.class);

		playlistLoadIntent.putExtra(
				"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461397_playlist.json");

		playlistLoadIntent.putExtra(
				"com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);

		startService(playlistLoadIntent);
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * "REPEAT_MODE" so every later resolveRepeatMode returns it. A null or empty toastMessage, as
	 * the options menu passes, skips the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Make it persistent
		SharedPreferences sharedPrefs =
				getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();

			if (prefEditor != null)
			{
				// Stored as the enum name so loadRepeatMode can rebuild it with valueOf.
				String repeatModeString = repeatMode.name();
				prefEditor.putString("REPEAT_MODE", repeatModeString);
				prefEditor.commit();
			}
		}

		// Toast about it?
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			if (toastMessage != null)
			{
				if (toastMessage.length() > 0)
				{
					// The toast is created once and reused with new text.
					if (toast == null)
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

					if (toast != null)
					{
						// Set message and show
						toast.setText(toastMessage);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Builds and shows a two-button dialog for the given message.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		// One listener serves both buttons and tells them apart by its which argument.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Refuses live streams and, for ringtones, devices without a phone radio, each with a toast
	 * naming the sound type. Otherwise it hands the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(index))
					selectedItem = playlist.getItem(index);

				if (selectedItem != null)
				{
					// Live streams have no file to copy, so any sound type is refused with a
					// toast.
					if (selectedItem.type.isLiveStream())
					{
						String messageTemplate;
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

						messageTemplate = getString(
								R.string.unable_to_set_live_stream, ringtoneTypeName);

						String message = messageTemplate;

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone can't be set on a device without a phone
					if (!hasCellular() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds pass.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selectedItem);
					setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
				else
				{
					String messageTemplate;
					messageTemplate = getString(R.string.error_could_not_get_selected_item);
					String message = messageTemplate;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String messageTemplate;
				messageTemplate = getString(R.string.error_no_playlist);
				String message = messageTemplate;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String messageTemplate;
			messageTemplate = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			String message = messageTemplate;
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * No TelephonyManager counts as having a radio, so the ringtone option stays available.
	 */
	private boolean hasCellular()
	{
		boolean result;
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
			else
				result = true;
		}
		else
			result = true;

		return result;
	}

	/**
	 * Maps the sound type to its display name for toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeResId;
		String result;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;

			// Throws IllegalArgumentException for any type other than the three RingtoneManager
			// constants.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		result = getString(typeResId);
		return result;
	}

	/**
	 * Builds a playlist with this list's id, source and modes but no tracks, passes it to the
	 * manager's setCurrentPlaylist, then starts the manager with the resource array ids to fill
	 * it. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		// Ask the playlist manager to expand the playlist and save it
		Intent expandIntent = new Intent(
				"com.dranenix.voicesofmlbb.Audio461397.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio461397_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio461397/playlist_43";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;

		Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
		playlistExpander.shuffleMode = shuffleMode;

		Playlist.RepeatMode repeatMode = resolveRepeatMode();
		playlistExpander.repeatMode = repeatMode;

		playlistExpander.className = getClass().getName();
		// setCurrentPlaylist runs before startService, so the playlist is in place when the expand
		// request is sent.
		Audio461397_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio461397_track_files);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio461397_track_titles);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio461397_track_descriptions);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio461397_track_types);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461397_playlist.json");
		// The manager is also asked to save the expanded playlist to the same file that
		// startPlaylistLoad reads.
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Show refresh progress
		showRefresh();
	}

	/**
	 * Installs the adapter on first use or hands it the new playlist, restores the scroll
	 * position, then uses any pending autoplay. The chosen track plays only when the service is
	 * stopped, or is paused on another playlist, so playback already running is not restarted.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter playlistAdapter =
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio461397);

			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			// Update the playlist
			PlaylistAdapter playlistAdapter =
					(PlaylistAdapter)recyclerView.getAdapter();

			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// Restore position within the list
		restoreScrollPosition();

		// Autoplay the requested track, or the first one on a fresh start
		if ((playlist != null) && (audioService != null))
		{
			// autoPlayTrack is reset even when the service was busy and nothing played.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playItem(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (refreshOnStart)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playItem(0);
			}
			else
			{
				return;
			}

			refreshOnStart = false;
		}
	}

	/**
	 * Before handing the new playlist to the service, carries over the service's current track.
	 * When the service's playlist doesn't match ours but has the new one's identity, the playing
	 * item is located in the new list by item, then by uri, and selected. The service's playback
	 * state is copied whenever it has a playlist.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		// Hand the new playlist to the service, keeping its current track selected
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// A match with our playlist leaves the new playlist's selection as it is.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is trusted only when it still points at the item the
					// service reports as current.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					// -1 fails isValidIndex, so the new playlist keeps its own selection.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copying the state lets rows of the new playlist show the correct playing or
				// paused mark.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * The saved preference comes first; loadRepeatMode defaults to OFF, so the playlist and
	 * service fallbacks only apply when it returns null.
	 */
	private Playlist.RepeatMode resolveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Returns null only when the preferences object is null; otherwise it returns the stored mode,
	 * defaulting to OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPrefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			String repeatModeString = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when the stored string isn't a RepeatMode
			// name.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	/**
	 * Passes the current playlist to setCurrentPlaylist and starts a SAVE for the same file that
	 * startPlaylistLoad reads.
	 */
	private void savePlaylist()
	{
		// Ask the playlist manager to save the current playlist
		Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio461397.PlaylistManager.action.SAVE", null, this,
				Audio461397_PlaylistManager.class);
		saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461397_playlist.json");
		Audio461397_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Expands the refresh action view now if the item exists; otherwise records the request so
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefresh()
	{
		// Remember to show the progress later if the menu isn't ready yet
		boolean pending = false;

		// If it's ready now, use it
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		else
			// Start it later
			pending = true;

		// Ends false when the progress is shown right away and true only when it is deferred.
		progressRunning = pending;
	}

	/**
	 * Collapses the refresh progress and clears any deferred request.
	 */
	private void hideRefresh()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressRunning = false;
	}

	/**
	 * These action strings must match both what the manager broadcasts and the filter onStart
	 * registers.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// Broadcasts sent by the playlist manager
		public static final String PLAYLIST_LOADED_ACTION =
				"com.dranenix.voicesofmlbb.Audio461397.PlaylistManager." +
						"broadcast.PLAYLIST_LOADED";

		public static final String PLAYLIST_NOT_LOADED_ACTION =
				"com.dranenix.voicesofmlbb.Audio461397.PlaylistManager." +
						"broadcast.PLAYLIST_NOT_LOADED";

		public static final String PLAYLIST_SAVED_ACTION =
				"com.dranenix.voicesofmlbb.Audio461397.PlaylistManager." +
						"broadcast.PLAYLIST_SAVED";

		public static final String PLAYLIST_EXPANDED_ACTION =
				"com.dranenix.voicesofmlbb.Audio461397.PlaylistManager." +
						"broadcast.PLAYLIST_EXPANDED";

		public static final String ERROR_ACTION =
				"com.dranenix.voicesofmlbb.Audio461397.PlaylistManager." +
						"broadcast.ERROR";

		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with the resolved repeat and
		 * shuffle modes, pass it to the service and redraw; LOADED also saves it, and EXPANDED
		 * hides the refresh progress. NOT_LOADED falls back to a full expand, and an error with
		 * ERROR_EXPANDING status hides the progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (PLAYLIST_LOADED_ACTION.equals(action))
			{
				boolean isInPlaylist = false;

				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or was on the same list, so the service follows the new one.
				if (audioService != null)
					isInPlaylist = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// Make sure this playlist has the same shuffle and repeat modes
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist currentPlaylist =
						Audio461397_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					// Saves the loaded playlist back through the manager.
					savePlaylist();

					if (isInPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}

			else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
			{
				// No usable saved playlist, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}

			else if (PLAYLIST_EXPANDED_ACTION.equals(action))
			{
				boolean isInPlaylist = false;

				if (audioService != null)
					isInPlaylist = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// Make sure this playlist has the same shuffle and repeat modes
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist currentPlaylist =
						Audio461397_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();

					if (isInPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Turn off progress indicator
				hideRefresh();
			}

			else if (PLAYLIST_SAVED_ACTION.equals(action))
			{
			}

			// Something went wrong -- turn off progress indicator
			else if (ERROR_ACTION.equals(action))
			{
				String errorInfo = intent.getStringExtra(
						"com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

				if (errorInfo != null)
				{
					// valueOf throws IllegalArgumentException when the status string isn't a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(errorInfo);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefresh();
							break;
					}
				}
			}
		}
	}

	/**
	 * Action strings here must match what AudioService broadcasts and the filter registered in
	 * onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Broadcasts sent by AudioService
		public static final String AUDIO_BROADCAST_STATE_CHANGED =
				"com.dranenix.voicesofmlbb." +
						"broadcast.STATE_CHANGED";

		public static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED =
				"com.dranenix.voicesofmlbb." +
						"broadcast.NOW_PLAYING_TEXT_CHANGED";

		public static final String AUDIO_BROADCAST_POSITION_CHANGED =
				"com.dranenix.voicesofmlbb." +
						"broadcast.POSITION_CHANGED";

		public static final String AUDIO_BROADCAST_TRACK_CHANGED =
				"com.dranenix.voicesofmlbb." +
						"broadcast.TRACK_CHANGED";

		public static final String AUDIO_BROADCAST_ERROR =
				"com.dranenix.voicesofmlbb." +
						"broadcast.ERROR";

		/**
		 * Ignores everything while the service plays another playlist. A state change redraws
		 * every row; a position change sets the seek bar range to the service's duration and moves
		 * the bar and the time label; an error message replaces the track title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts when we're playing a different playlist
			if (!isCurrentPlaylistLoaded())
				return;

			if (AUDIO_BROADCAST_STATE_CHANGED.equals(action))
			{
				String playbackState =
						intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				int playerType =
						intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

				// Every row is redrawn so each picks up its playing, paused or stopped mark.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action))
			{
				// The seek bar is looked up lazily because onStop drops the reference.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					int musicPosition =
							intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						// The range is reset on each update, so a new track's duration takes
						// effect before the progress is set.
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(musicPosition);

					String timeElapsedText = TimeFormatter.format(musicPosition);

					// Display current playback position
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);

					if (currentTimeView != null)
						currentTimeView.setText(timeElapsedText);
				}
			}
			else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
			}
			else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action))
			{
			}

			else if (AUDIO_BROADCAST_ERROR.equals(action))
			{
				// A null message leaves the current title unchanged.
				String errorInfo =
						intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");

				if (errorInfo != null)
					setTrackTitle(errorInfo);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public static final String RINGTONE_SET_ACTION =
				"com.dranenix.voicesofmlbb." +
						"SetRingtoneService." +
						"RINGTONE_SET";

		public static final String RINGTONE_ERROR_ACTION =
				"com.dranenix.voicesofmlbb." +
						"SetRingtoneService." +
						"ERROR";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (RINGTONE_SET_ACTION.equals(action))
			{
			}
			else if (RINGTONE_ERROR_ACTION.equals(action))
			{
			}
		}
	}
}
