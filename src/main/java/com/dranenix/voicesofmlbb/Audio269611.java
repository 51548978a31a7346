/*
 * Runs a soundboard screen: it builds or loads a playlist of tracks from resource arrays, shows it
 * in a RecyclerView, and hands playback to a bound AudioService through start intents that carry a
 * track index. Loading, expanding and saving the playlist run in Audio269611_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into a new mPlaylist, a
 * service sync and a list refresh. Binding and receiver registration happen in onStart and are
 * undone in onStop. Context-menu entries set a track as ringtone, notification or alarm sound
 * after write-settings and storage permission checks, with the request parked in mPendingType and
 * mPendingPosition until an answer arrives. Track details go through a progress dialog that starts
 * a background lookup, then an info dialog filled from the mTrackInfo fields, which the saved
 * instance state carries across rotation.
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
import android.graphics.Color;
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
 * Handles its own button clicks, plus row clicks and row context menus from PlaylistAdapter, which
 * refreshTrackList builds with this activity as both listeners.
 */
public class Audio269611
		extends
			AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
/**
 * Preference file that holds only the repeat mode; the list scroll position is kept separately in
 * the activity-private file from getPreferences.
 */
private static String SHARED_PREFERENCES = "com.dranenix.voicesofmlbb.SoundBoardActivity";

	 // stored repeat mode
private static final String REPEAT_MODE = "REPEAT_MODE";
	// stored playlist position
private static final String INDEX_KEY   =  "listIndex";
private static boolean sEnabled = true;
/**
 * Shared by every instance; isParentReachable asks it whether the "material" parent is reachable
 * from this activity.
 */
private static AndromoActivity.ParentChecker sThemeHelper = new AndromoActivity.ParentChecker();

	 // INSTANCE MEMBERS

private AudioServiceReceiver mAudioReceiver;
private SetRingtoneReceiver mRingtoneReceiver;
private LocalBroadcastManager mBroadcastManager;
/**
 * Item whose details dialog 3 is fetching; saved under "GettingTrackInfo" so a recreated activity
 * can tell that a lookup was under way, and cleared by showTrackInfo, finishTrackInfoLoad, the
 * progress-dialog cancel and onDestroy.
 */
AudioItem                       mPendingItem;
/**
 * Running details lookup; cancelled when the progress dialog is cancelled and in onDestroy.
 */
TrackInfoTask mInfoTask;
/**
 * Compared by isNewErrorHtml against a live stream's uri and saved under "LastBad7Html" so the
 * comparison survives recreation.
 */
volatile String mLastErrorHtml;
/**
 * When true, track 0 is played as soon as both the service connection and the track list are
 * ready; each path that plays clears it.
 */
private boolean                 mAutoPlayPending;
/**
 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared at the
 * end of onPause; while set, onUserLeaveHint and onDestroy do not send the stop action.
 */
private boolean                 mRetainingInstance;
/**
 * Display rotation taken in onCreate; onPause compares against it to tell leaving the screen from
 * rotating it. -1 until read.
 */
private int                     mInitialRotation = -1;
protected RecyclerView mRecyclerView;
protected LinearLayoutManager mLayoutManager;
/**
 * Refresh item found in onCreateOptionsMenu; null when the menu has no refresh item or is not yet
 * built, in which case showRefreshAction defers through mShowProgress.
 */
private MenuItem mRefreshMenuItem;
/**
 * Holds a showRefreshAction request made before the menu item existed, so onCreateOptionsMenu can
 * replay it; saved as "StartProgressWhenActionReady".
 */
private boolean                 mShowProgress;
/**
 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
 */
private boolean                 mNeedRefreshAction;
/**
 * True while the track-info dialog should be open; onPrepareDialog fills views only when set, and
 * its OK button or cancel clears it.
 */
boolean                         mShowingTrackInfo;
private View                    mTrackInfoView;
/**
 * Scroll offset of the info dialog's ScrollView, read from the live view in onSaveInstanceState
 * and applied after layout in onPrepareDialog.
 */
int                             mTrackInfoScrollY;
/**
 * These text fields are copied into dialog 2 by onPrepareDialog; a null or empty value hides that
 * field's heading, divider and text.
 */
String                          mTrackInfoTitle;
String                          mTrackInfoShoutcast;
String                          mTrackInfoAlbum;
String                          mTrackInfoArtist;
String                          mTrackInfoYear;
String                          mTrackInfoDescription;
private Playlist mPlaylist;
private AudioService mAudioService;
/**
 * mServiceBound is true between a connection and its loss or onStop's unbind; mServiceBinding
 * marks a bind request already made, and onStart binds only when both are false.
 */
private boolean mServiceBound = false;
private boolean mServiceBinding = false;
/**
 * These flags gate the context-menu entries in onCreateItemContextMenu and their handling in
 * onContextItemSelected; sharing starts off.
 */
private boolean                 mRingtoneEnabled = true;
private boolean                 mNotificationEnabled = true;
private boolean                 mAlarmEnabled = true;
private boolean                 mShareEnabled = false;
/**
 * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
 */
private boolean                 mShareMenuVisible = false;
private PlaylistManagerReceiver mPlaylistReceiver;
/**
 * True when the track resources need expansion by the playlist manager rather than a direct build;
 * decides whether onStop saves and onRestart reloads.
 */
private boolean                 mPlaylistExpandable;
private PlaylistHolder          mPlaylistCallback;
private AudioCacheService     mCacheService;
private boolean                 mCacheBound;
/**
 * Connection for the playback service bound in onStart and playTrackAt; on connect it reconciles
 * the two playlists and then starts any pending autoplay.
 */
private ServiceConnection mPlaybackConnection = new ServiceConnection()
{
    @Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// get service
		mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
		mServiceBound = true;

		// Only reconciles once both sides exist; when mPlaylist is not built yet, refreshTrackList
		// handles autoplay later.
		if (mPlaylist != null && mAudioService != null)
		{
			Playlist servicePlaylist = mAudioService.getPlaylist();
			// A service with no or an empty playlist adopts this one without starting playback; a
			// service already holding the same playlist keeps its own instance, which this
			// activity adopts so the list shows the service's current track and state.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.playerType = 1;
				mAudioService.setAutoPlay(false);
			}
			else if (mPlaylist.isSamePlaylist(servicePlaylist))
			{
				mPlaylist = servicePlaylist;
				mAudioService.playerType = 1;
				mAudioService.setAutoPlay(false);

                // set new playlist to view
                PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }

			// A track requested by the launch intent wins over the generic pending autoplay; both
			// are cleared so a later reconnect does not play again.
			if (mAutoPlayTrack >= 0)
			{
				playTrackAt(mAutoPlayTrack);
				mAutoPlayTrack = -1;
				mAutoPlayPending = false;
			}
			else if (mAutoPlayPending)
			{
				playTrackAt(0);
				mAutoPlayPending = false;
			}
		}
	}

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
        mServiceBound = false;
    }
};
/**
 * Connection for the cache service; once connected, CacheSyncTask and the cache context-menu
 * actions call the service directly instead of sending it intents.
 */
private ServiceConnection mCacheConnection = new ServiceConnection()
{
    @Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// get service
		mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		mCacheBound = true;

		// initialize cache
        mCacheService.setCurrentFile("audio_cache.dat");
		mCacheService.mergeAndDelete("Audio269611_cache.dat");
	}

    @Override
	public final void onServiceDisconnected(ComponentName className)
	{
		mCacheBound = false;
		// Losing the cache service also drops the playlist callback.
		mPlaylistCallback = null;
	}
};
private TextView mCurrentTimeView;
private TextView mTrackTitleView;
/**
 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none requested.
 */
private int mAutoPlayTrack = -1;
/**
 * Last text put in the title view, kept even when the view is missing so onSaveInstanceState can
 * restore an error message.
 */
private String mStatusText;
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
 * Receives the playlist manager's results; registered in onStart for the five actions handled here
 * and unregistered in onStop.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// The service gets the new playlist instance only when it has no playlist or already
			// plays this same playlist, so a service playing another screen's list is left alone.
			boolean autoPlayNow = false;
			if (mAudioService != null && ((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)))
				autoPlayNow = true;

			// copy repeat mode and shuffle mode to new playlist
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist newPlaylist = Audio269611_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				mPlaylist = newPlaylist;
				mPlaylist.repeatMode = repeatMode;
				mPlaylist.shuffleMode = shuffleMode;

				// The service sync runs before the redraw so the new list already carries the
				// service's current index and playback state when rows are bound.
				syncServicePlaylist(mPlaylist);

				refreshTrackList();

				// A loaded list is written back to file here; the expanded case below skips this
				// because expandPlaylist asked the manager to save after expanding.
				savePlaylistToFile();

				if (autoPlayNow)
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 1;
				}
			}
		}
		else if ("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
			expandPlaylist();
		}
		else if ("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean autoPlayNow = false;
			if (mAudioService != null && ((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)))
				autoPlayNow = true;

			// copy repeat mode and shuffle mode to new playlist
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist newPlaylist = Audio269611_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				mPlaylist = newPlaylist;
				mPlaylist.repeatMode = repeatMode;
				mPlaylist.shuffleMode = shuffleMode;

				syncServicePlaylist(mPlaylist);

				refreshTrackList();

				if (autoPlayNow)
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 1;
				}
			}

			// Expansion is over, so the refresh spinner is collapsed whether or not a playlist
			// came back.
			hideRefreshAction();
		}
		else if ("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// nothing to do after saving
		}
		else if ("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String playlistStatus = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
			if (playlistStatus != null)
			{
				// valueOf throws IllegalArgumentException for a status string that is not a
				// PlaylistStatus name; only an expansion error changes the UI.
				PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
				switch (status)
				{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
				}
			}
		}
	}
}
// hands the new playlist to the audio service, keeping the service's current track current
private void syncServicePlaylist(Playlist playlist)
{
	if (mAudioService != null && playlist != null)
	{
		Playlist servicePlaylist = mAudioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// When the lists differ in content but are the same playlist, the new list's current
			// index is set to the service's current track. Example: the service plays the item at
			// index 4 of its list, and in the new list that item sits at 2, so indexOf returns 2
			// and setCurrentIndex(2) runs. When the item is found neither by identity nor by uri,
			// the index stays -1, fails isValidIndex, and the current index is left as it was.
			if (!servicePlaylist.matches(mPlaylist))
			{
				if (!servicePlaylist.isSamePlaylist(playlist))
					return;

				// The service list's own current index is trusted only when its item is the track
				// the service reports as current.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem()))
				{
					AudioItem item = mAudioService.getCurrentItem();
					if (item != null)
					{
						index = playlist.indexOf(item);
						if (index == -1)
							index = playlist.indexOfUri(item.uri);
					}
					else
						index = -1;
				}
				if (playlist.isValidIndex(index))
					playlist.setCurrentIndex(index);
			}
			// Copied so rows drawn from the new list show the service's play or pause state.
			playlist.playbackState = mAudioService.getPlaybackState();
		}

		// Runs even when the service had no playlist, so the service always ends up with the
		// passed list.
		mAudioService.setPlaylist(playlist);
		mAudioService.playerType = 1;
	}
}
/**
 * Each tick shows or hides the time view by the current flag and then flips it, so the view
 * alternates between visible and invisible.
 */
private BlinkTimer              mBlinkTimer = new BlinkTimer(new Runnable()
{
    @Override
	public final void run()
	{
		if (mCurrentTimeView != null)
		{
			mCurrentTimeView.setVisibility(mTitleVisible ? View.VISIBLE : View.INVISIBLE);
			mTitleVisible = !mTitleVisible;
		}
	}
});
private boolean mTitleVisible = false;
private SeekBar mSeekBar;
private final Handler mHandler = new Handler();
/**
 * Moves the seek bar and time label to the service's position, then reposts itself after 1000 ms
 * while the service is playing, so it stops on its own once playback stops or pauses.
 */
private Runnable mProgressUpdater = new Runnable()
{
    @Override
	public final void run()
	{
		if (mAudioService != null)
		{
			if (mSeekBar != null)
			{
				int currentTime = mAudioService.getCurrentPosition();
				// A position of -1 means there is none; the label then reads "0:00" and
				// ProgressBar clamps the -1 progress to 0.
				if (currentTime != -1)
				{
					mSeekBar.setProgress(currentTime);

					// The time view is looked up lazily because onStop does not keep views, and
					// the layout may lack it.
					if (mCurrentTimeView == null)
						mCurrentTimeView = (TextView) findViewById(R.id.time_current);
					if (mCurrentTimeView != null)
					{
						String text = TimeFormatter.format(currentTime);
						mCurrentTimeView.setText(text);
					}
				}
				else
				{
					mSeekBar.setProgress(currentTime);

					if (mCurrentTimeView == null)
						mCurrentTimeView = (TextView) findViewById(R.id.time_current);
					if (mCurrentTimeView != null)
					{
						String text = "0:00";
						mCurrentTimeView.setText(text);
					}
				}

				int DELAY = 1000;
				if (mAudioService.isPlaying()) // is playing
					mSeekBar.postDelayed(mProgressUpdater, DELAY);
			}
		}
	}
};
/**
 * Mirrors the service's broadcasts into this screen, but only while the service's playlist is this
 * activity's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// only do anything if playlist is the audio service playlist
		if (!isPlaylistPlaying())
			return;

		if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
		{
            String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
            int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

            // Any state change redraws every row so play and pause indicators follow the service.
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
		}
		else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
		{
			// onStop nulls the seek bar, so it is found again on the first position update after a
			// restart.
			if (mSeekBar == null) {
				mSeekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			if (mSeekBar != null)
			{
                int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
				if (mAudioService != null) {
					// The maximum is reset from the service's duration on each update so a track
					// change gets the right scale before the position is applied.
					mSeekBar.setMax(mAudioService.getDuration());
				}
				mSeekBar.setProgress(seekPosition);

				if (mCurrentTimeView == null)
					mCurrentTimeView = (TextView) findViewById(R.id.time_current);
				if (mCurrentTimeView != null)
				{
					String text = TimeFormatter.format(seekPosition);
					mCurrentTimeView.setText(text);
				}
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
			// The error text takes the title's place and lands in mStatusText, so it is restored
			// after rotation.
			String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
			if (message != null)
				setTrackTitle(message);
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
 * Walks the playlist off the UI thread, reconciles each track's cache record with the files on
 * storage and with the service's playback, and returns whether any record changed so onPostExecute
 * can redraw the list. mActivity must be assigned before execute, as doInBackground dereferences
 * it first.
 */
final class CacheSyncTask extends AsyncTask
{
	Audio269611 mActivity;

	@Override
    protected final Object doInBackground(Object... params)
	{
		Playlist playlist = mActivity.mPlaylist;
		boolean changed = false;
		if (playlist != null && mActivity.mCacheService != null)
		{
			// With caching disabled, every downloaded record below is treated as not downloaded,
			// whatever exists on storage.
			boolean enabled = CachePreferences.isCacheEnabled();
			boolean retry = CachePreferences.isAutoDownloadEnabled();

			if (mActivity.mAudioService != null)
			{
				boolean isCurrentPlaylist = mActivity.mPlaylist.isSamePlaylist(mActivity.mAudioService.getPlaylist());
				// For another playlist an empty item is compared, so no row counts as the current
				// track.
				AudioItem currentItem = isCurrentPlaylist ? mActivity.mAudioService.getCurrentItem() : AudioItem.empty();

				int size = mActivity.mPlaylist.size();

				for (int i = 0; i < size; ++i)
				{
					if (isCancelled())
						break;

					AudioItem item = mActivity.mPlaylist.getItem(i);
					if (item != null)
					{
						String mediaUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// A record flagged downloaded whose file is gone, or with caching off,
						// loses the flag; a record in DOWNLOADED state without the flag gains it
						// when the file exists, otherwise it drops back to NONE.
						if (mActivity.mCacheService.isInCache(mediaUri))
						{
							CacheItem cacheItem = mActivity.mCacheService.getCacheItem(mediaUri);
							if (cacheItem.downloaded)
							{
								boolean isDownloaded = enabled && isTrackLocal(mActivity, cacheItem.fileName);

								if (!isDownloaded)
								{
									mActivity.mCacheService.markDownloaded(mediaUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isDownloaded = enabled && isTrackLocal(mActivity, cacheItem.fileName);

								if (isDownloaded)
									mActivity.mCacheService.markDownloaded(mediaUri, true);
								else
									mActivity.mCacheService.setCacheStatus(mediaUri, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued tracks are downloaded again, except
							// tracks that are not cacheable and live streams.
							if (retry && (cacheState == CacheItem.CacheState.QUEUED))
							{
								if (item.isCacheable() && !item.type.isLiveStream())
									mActivity.mCacheService.download(item.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING))
							{
								// A PLAYING or STREAMING record on any track other than the
								// service's current one becomes STOPPED.
								if (!isCurrentPlaylist
										|| !isCurrentItem)
								{
									// a playing state of a track that is not playing is stale
									mActivity.mCacheService.setCacheStatus(mediaUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// update for audio service's current track or pause state
						if (isCurrentPlaylist
								&& isCurrentItem)
						{
							if (mActivity.mAudioService.isPlaying())
							{
								if (mActivity.mAudioService.isStreaming()) // stream
									mActivity.mCacheService.setCacheStatus(mediaUri, CacheItem.CacheState.STREAMING);
								else
									mActivity.mCacheService.setCacheStatus(mediaUri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (mActivity.mAudioService.isPaused())
							{
								mActivity.mCacheService.setCacheStatus(mediaUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a service only the file checks run; playback states are left untouched.
				int size = mActivity.mPlaylist.size();

				for (int i = 0; i < size; ++i)
				{
					if (isCancelled())
						break;

					AudioItem item = mActivity.mPlaylist.getItem(i);
					if (item != null)
					{
						String mediaUri = item.uri;

						if (mActivity.mCacheService.isInCache(mediaUri))
						{
							CacheItem cacheItem = mActivity.mCacheService.getCacheItem(mediaUri);
							if (cacheItem.downloaded)
							{
								boolean isDownloaded = enabled && isTrackLocal(mActivity, cacheItem.fileName);

								if (!isDownloaded)
								{
									mActivity.mCacheService.markDownloaded(mediaUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isDownloaded = enabled && isTrackLocal(mActivity, cacheItem.fileName);

								if (isDownloaded)
									mActivity.mCacheService.markDownloaded(mediaUri, true);
								else
									mActivity.mCacheService.setCacheStatus(mediaUri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
		}
		else
		{
			if (mActivity.mPlaylist != null)
			{
				AudioCacheService service = mActivity.mCacheService;
			}
		}

		// Boxed because the task is a raw AsyncTask whose result type is Object.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		boolean changed = ((Boolean) result).booleanValue();

		// A cancelled task never redraws, even when it changed records before being cancelled.
		if (!isCancelled())
		{
			if (changed)
			{
				if (mActivity.mRecyclerView != null)
				{
				    RecyclerView.Adapter adapter = mActivity.mRecyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
/**
 * The stored preference comes first; the chain of playlist, then service, then OFF is used only
 * when loadSavedRepeatMode returns null, which happens when no preferences object is available.
 */
private Playlist.RepeatMode getRepeatMode()
{
	Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
	if (repeatMode == null)
	{
		if (mPlaylist != null)
			repeatMode = mPlaylist.repeatMode;
		else if (mAudioService != null)
			repeatMode = mAudioService.getRepeatMode();
		else
			repeatMode = Playlist.RepeatMode.OFF;
	}
	return repeatMode;
}
/**
 * Returns SEQUENTIAL; this value is what expandPlaylist, onCreate and the playlist receivers copy
 * onto the playlists they build.
 */
private Playlist.ShuffleMode getShuffleMode()
{
	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	if (shuffleMode == null)
	{
		if (mPlaylist != null)
			shuffleMode = mPlaylist.shuffleMode;
		else if (mAudioService != null)
			shuffleMode = mAudioService.getShuffleMode();
		else
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	}
	return shuffleMode;
}
/**
 * A missing key yields OFF; setRepeatMode stores mode.name(), so valueOf can read it back, and a
 * stored string that is not a RepeatMode name throws IllegalArgumentException.
 */
private Playlist.RepeatMode loadSavedRepeatMode()
{
	Playlist.RepeatMode repeatMode = null;
	SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, android.content.Context.MODE_PRIVATE);
	if (prefs != null)
	{
		repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
	}
	return repeatMode;
}
/**
 * A sound request parked across permission prompts: type 1 is ringtone, 2 notification, 3 alarm,
 * matching the context-menu group ids and the permission request codes; -1 means nothing is
 * pending.
 */
private int                     mPendingType = -1;
private int                     mPendingPosition = -1;
private PlayerType mPlayerType = PlayerType.STREAM;
private Toast                   mToast = null;
private int                     mFlagMaskA = -536870913;
private int                     mFlagMaskB = -536870913;
private int                     mToolbarColor;
/**
 * Theme index read once in onCreate; the share fallback text uses its theme name.
 */
private int                     mThemeIndex = -1;
/**
 * Cache sync task; onStop cancels it and drops the reference.
 */
private CacheSyncTask           mCacheTask;
@Override
public void onRequestPermissionsResult(int requestCode,
	String permissions[], int[] grantResults)
{
	switch (requestCode)
	{
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applySoundType(mPendingPosition,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applySoundType(mPendingPosition,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applySoundType(mPendingPosition,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	}
	mPendingType = -1;
	mPendingPosition = -1;
}
/**
 * Sets a sound type for a row once storage write permission is held, asking for it otherwise; the
 * request is parked first so onRequestPermissionsResult can finish it after the system prompt.
 */
private void setSoundWithPermission(final int type, final int position)
{
	mPendingType = type;
	mPendingPosition = position;

	// permission is not granted
	String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	if (ContextCompat.checkSelfPermission(this,
		permission) != PackageManager.PERMISSION_GRANTED)
	{
		// should show a rationale
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			permission))
		{
			// When the platform advises a rationale, the request is made only after the user
			// confirms; any other button, or cancelling, clears the parked request.
			showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio269611.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										mPendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								mPendingType = -1;
								mPendingPosition = -1;
								break;
							default:
								mPendingType = -1;
								mPendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						mPendingType = -1;
						mPendingPosition = -1;
					}
				});
		}
		// no need to show a rationale
		else
		{
			// The type doubles as request code so onRequestPermissionsResult can map the answer
			// back.
			ActivityCompat.requestPermissions(this, new String[]{permission}, type);
		}
	}
	else
	{
        // Permission is already held, so the sound is applied at once; unknown types do nothing
        // but still clear the parked request.
        switch (type)
        {
            case 1:
                applySoundType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applySoundType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applySoundType(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
		mPendingType = -1;
		mPendingPosition = -1;
	}
}
private void startPlaylistLoad(long maxAgeMillis)
{
	Intent managerIntent = new Intent(
			"com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.action.LOAD",
			null,
			this,
			Audio269611_PlaylistManager.class);
	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269611_playlist.json");
	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(managerIntent);
}
void showTrackInfo(final AudioItem item, final DownloadResult result)
{
	mInfoTask = null;
	mPendingItem = null;
	if (mHandler != null)
	{
		mHandler.post(new Runnable()
		{
            @Override
			public final void run()
			{
				// Closes the progress dialog before the info dialog opens.
				removeDialog(3);
				String info = "";
				if (result != null
						&& result != DownloadResult.empty())
				{
					String newLine = System.getProperty("line.separator");
					String title;
					// With a song title the dialog title stacks both, separated by a blank line.
					// Example: item title "Intro" and song title "Live Set" give "Intro", an empty
					// line, then "Live Set"; an empty song title leaves "Intro".
					if (result.getSongTitle().length() > 0)
						title = item.title + newLine + newLine + result.getSongTitle();
					else
						title = item.title;

					// A non-zero status counts as online; the listener and bitrate lines follow,
					// one per line, in the shoutcast field.
					String status = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
					String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
					String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
					String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
					String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

					mTrackInfoTitle = title;
					info = status + newLine
							+ currentListeners + newLine
							+ peakListeners + newLine
							+ maxListeners + newLine
							+ bitrate;
				}
				else
					mTrackInfoTitle = item.title;

				mTrackInfoShoutcast = info;
				// Artist, album and year are blanked so onPrepareDialog hides those rows for this
				// lookup.
				mTrackInfoArtist = "";
				mTrackInfoAlbum = "";
				mTrackInfoYear = "";
				mTrackInfoDescription = item.description;

				mTrackInfoScrollY = 0;

				mShowingTrackInfo = true;
				// showDialog builds dialog 2 once through onCreateDialog and runs onPrepareDialog
				// on every show, so the fields set above reach the views.
				showDialog(2);

				isNewErrorHtml(item.uri);
			}
		});
	}
}
private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
{
	AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);

	builder.create().show();
}
private boolean isNewErrorHtml(String html)
{
	return (html != null) && !html.equals(mLastErrorHtml);
}
private void setTrackTitle(String title)
{
	mStatusText = title;
	if (mTrackTitleView == null)
		mTrackTitleView = (TextView) findViewById(R.id.track_title);
	if (mTrackTitleView != null)
	{
		mTrackTitleView.setText(title);
	}
}
private void requestWriteSettingsPermission(final int type, final int position)
{
	mPendingType = type;
	mPendingPosition = position;

	showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
            @Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						mPendingType = -1;
						mPendingPosition = -1;
						break;
					default:
						mPendingType = -1;
						mPendingPosition = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				mPendingType = -1;
				mPendingPosition = -1;
			}
		});
}
private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
{
	if (mAudioService != null)
		mAudioService.setRepeatMode(mode);
	if (mPlaylist != null)
		mPlaylist.repeatMode = mode;

	// store repeat mode in shared preferences
	SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, android.content.Context.MODE_PRIVATE);
	if (prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString(REPEAT_MODE, mode.name());
			editor.commit();
		}
	}

	if ((toastText != null) && (toastText.length() > 0))
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			// One toast is reused so quick repeated taps replace its text instead of queueing
			// several toasts.
			if (mToast == null)
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (mToast != null)
			{
				mToast.setText(toastText);
				mToast.show();
			}
		}
	}
}
private static boolean isTrackLocal(Audio269611 activity, String mediaUri)
{
	boolean isLocal = false;
	if (activity.mCacheService != null && mediaUri != null && mediaUri.length() > 0)
	{
		File file = new File(activity.mCacheService.getLocalPath(mediaUri));
		if (file.exists())
			isLocal = true;
	}
	return isLocal;
}
private void applySoundType(int position, int type)
{
	if (isExternalStorageMounted())
	{
		if (mPlaylist != null)
		{
			AudioItem item = null;
			if (mPlaylist.isValidIndex(position))
				item = mPlaylist.getItem(position);
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
					Toast toast = Toast.makeText(Audio269611.this, message, Toast.LENGTH_LONG);
					toast.show();
				}
				else if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE))
				{
					Intent intent = new Intent(Audio269611.this, SetRingtoneService.class);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast toast = Toast.makeText(Audio269611.this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				String message = getString(R.string.error_could_not_get_selected_item);
				Toast toast = Toast.makeText(Audio269611.this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			String message = getString(R.string.error_no_playlist);
			Toast toast = Toast.makeText(Audio269611.this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	else
	{
		String typeString = getSoundTypeLabel(type);
		String message = getString(R.string.unable_to_set_no_external_storage, typeString);
		Toast toast = Toast.makeText(Audio269611.this, message, Toast.LENGTH_LONG);
		toast.show();
	}
}
private String getSoundTypeLabel(int type)
{
	int id;
	switch (type)
	{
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
private static String getAnalyticsEventName()
{
	return "Soundboard".toLowerCase() +
			"_event";
}
@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Audio269611_activity_title);
}
@Override
protected String getActivityTypeForAnalytics()
{
	return "Soundboard";
}
private void expandPlaylist()
{
	Intent managerIntent = new Intent(
			"com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio269611_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new
			Playlist.PlaylistExpander(Audio269611.this);
	expander.id = "Audio269611/playlist_38";
	expander.source = Playlist.PlaylistSource.MANUAL;
	expander.shuffleMode = getShuffleMode();
	expander.repeatMode = getRepeatMode();
	expander.className = getClass().getName();

	Audio269611_PlaylistManager.setCurrentPlaylist(expander.build());

	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio269611_track_files);
	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio269611_track_titles);
	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio269611_track_descriptions);
	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio269611_track_types);
	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269611_playlist.json");
	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	startService(managerIntent);

	showRefreshAction();
}
private void savePlaylistToFile()
{
	Intent managerIntent = new Intent(
			"com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.action.SAVE",
			null,
			this,
			Audio269611_PlaylistManager.class);
	managerIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269611_playlist.json");
	Audio269611_PlaylistManager.setCurrentPlaylist(mPlaylist);

	startService(managerIntent);
}
private void refreshTrackList()
{
	if (mRecyclerView == null)
		return;

	if (mRecyclerView.getAdapter() == null)
	{
		mRecyclerView.setAdapter(new PlaylistAdapter(this,
										this,
										this,
										mPlaylist,
										R.layout.audio_list_row_audio269611));
	}
	else
	{
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		if (adapter != null)
			adapter.setPlaylist(mPlaylist);
	}

	restoreListPosition();

	if (mPlaylist != null && mAudioService != null)
	{
		// A requested track plays only when the service is stopped, or paused on a different
		// playlist, so a track the user paused in this list is not restarted. Example: service
		// paused on this list, AutoPlayTrack 2: nothing plays, but the request is still dropped.
		if (mAutoPlayTrack >= 0) // requested track play
		{
			boolean isEqual = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
			if (mAudioService.isStopped() || (mAudioService.isPaused() && !isEqual))
				playTrackAt(mAutoPlayTrack);
			mAutoPlayTrack = -1;
		}
		else
		{
			// Without a pending request it returns early and leaves the flags as they are.
			if (!mAutoPlayPending)
				return;

			boolean isEqual = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
			if (mAudioService.isStopped() || (mAudioService.isPaused() && !isEqual))
				playTrackAt(0);
		}
		mAutoPlayPending = false;
	}
}
private void restoreListPosition()
{
	SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
	if (prefs != null)
	{
		int index = prefs.getInt(INDEX_KEY, 0);
		if (mLayoutManager != null)
			mLayoutManager.scrollToPosition(index);
	}
}
private void saveListPosition()
{
	if (mLayoutManager != null)
	{
		// gets position in list, not including rows that are cut off
		int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences prefs = getPreferences(
				android.content.Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(INDEX_KEY, index);
				editor.commit();
			}
		}
	}
}
private boolean isPlaylistPlaying()
{
	return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
}
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	mBroadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Audio269611_activity_title);

	mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
	mRecyclerView.setHasFixedSize(true);
	mLayoutManager = new LinearLayoutManager(this);
	mRecyclerView.setLayoutManager(mLayoutManager);

	if (mThemeIndex == -1)
        mThemeIndex = ThemeHelper.getThemeColor(this);

	boolean hasTrackInfo = false;

	// These keys mirror what onSaveInstanceState writes; a restored pending item means a details
	// lookup was running when the activity went away.
	if (savedInstanceState != null)
	{
		mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		mLastErrorHtml = savedInstanceState.getString("LastBad7Html");

		mPendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
		if (mPendingItem != null)
			hasTrackInfo = true;

		mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
		mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		// track title
		mStatusText = savedInstanceState.getString("StatusText");
		if (mStatusText != null)
			setTrackTitle(mStatusText);

		mShowProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

		mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	Intent launchIntent = getIntent();
	if (launchIntent != null)
	{
		// start from a widget play
		mAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

		launchIntent.getBooleanExtra("fromNotification", false);
	}
	mAutoPlayPending = false;
	// When the manager is idle: an expandable playlist is requested from its stored file, with a
	// max age of 0 while a details dialog is open or pending and otherwise 86400000 ms (one day);
	// a plain playlist is built directly from the resource arrays and shown at once.
	if (!Audio269611_PlaylistManager.isLoadingOrExpanding(this))
	{
		mPlaylistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio269611_track_types,
				R.array.Audio269611_track_files);
		if (mPlaylistExpandable)
		{
			mNeedRefreshAction = true;

			long ageMillis = (mShowingTrackInfo || hasTrackInfo) ?
					0 : 86400000L;
			startPlaylistLoad(ageMillis);
		}
		else
		{
			Playlist.PlaylistExpander expander = new
					Playlist.PlaylistExpander(this);
			expander.id = "Audio269611/playlist_38";

			Playlist.PlaylistExpander loaded = expander.addTracks(this,
					R.array.Audio269611_track_files,
					R.array.Audio269611_track_titles,
					R.array.Audio269611_track_descriptions,
					R.array.Audio269611_track_types);
			loaded.source = Playlist.PlaylistSource.MANUAL;
			loaded.shuffleMode = getShuffleMode();
			loaded.repeatMode = getRepeatMode();
			loaded.className = getClass().getName();

			mPlaylist = loaded.build();

			refreshTrackList();
		}
	}
	else // must wait until after UI component is set up
	{
		if (savedInstanceState == null)
		{
			mPlaylistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio269611_track_types,
					R.array.Audio269611_track_files);
			mNeedRefreshAction = mPlaylistExpandable;
		}
		if (Audio269611_PlaylistManager.isExpanding(this))
			showRefreshAction();
	}

	// Volume keys on this screen change the music stream.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	// The rotation baseline used by onPause.
	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	Display display = windowManager.getDefaultDisplay();
	if (display != null)
    	mInitialRotation = display.getRotation();
}
@Override
protected void onToolbarSwatchReady(int rgb, int titleTextColor)
{
	if (rgb != Color.WHITE)
		mToolbarColor = rgb;
}
@Override
public void onDelayedAdLoad()
{
	super.onDelayedAdLoad();

	AdManager.loadBanner(this, (LinearLayout) Audio269611.this.findViewById(R.id.contentAdLayout));
}
@Override
public void onBackPressed()
{
	super.onBackPressed();
}
@Override
protected boolean getHandleCustomWindowColor()
{
    return false;
}
@Override
@SuppressWarnings("deprecation")
protected void setContentView()
{
    setContentView(R.layout.audio_main);
}
@Override
protected boolean isToolbarEnabled()
{
    return true;
}
@Override
public String[] getParentClassNamesArray()
{
	return getResources().getStringArray(R.array.activity_000_classes);
}
@Override
protected boolean isParentReachable()
{
    return sThemeHelper.isReachable(this, "material");
}
@Override
protected boolean isDetailActivity()
{
	return false;
}
@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog;
	switch (id)
	{
		case 2:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok, new
						DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								mShowingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								mShowingTrackInfo = false;
							}
						});

			dialog = builder.create();
			break;
		}

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			String message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
                @Override
				public final void onCancel(DialogInterface dialog)
				{
					if (mInfoTask != null)
					{
						mInfoTask.cancel(true);
						mInfoTask = null;
						mPendingItem = null;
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
protected void onPrepareDialog(int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	switch (id)
	{
		case 2:
		{
			if (mShowingTrackInfo && (mTrackInfoView != null))
			{
				TextView titleView = (TextView)
						mTrackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
						titleView.setText(mTrackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				View temp = null;
				TextView textView = null;

				// Each section follows one rule: a non-empty value shows its heading, divider and
				// text, and an empty one hides all three.
				temp = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
				{
					if (temp != null)
						temp.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (temp != null)
						temp.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				temp = mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
				{
					if (temp != null)
						temp.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (temp != null)
						temp.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				temp = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
				{
					if (temp != null)
						temp.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (temp != null)
						temp.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				temp = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
				{
					if (temp != null)
						temp.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (temp != null)
						temp.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				temp = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
				{
					if (temp != null)
						temp.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog is laid out.
						final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
				                @Override
								public final void run()
								{
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (temp != null)
						temp.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		}

		case 3:
		{
			final AudioItem pendingItem = mPendingItem;
			if (pendingItem != null)
			{
				// A live stream is queried only when isNewErrorHtml accepts its uri; otherwise the
				// dialog opens with an empty result.
				if (pendingItem.type.isLiveStream())
				{
					if (isNewErrorHtml(pendingItem.uri))
					{
						mPendingItem = pendingItem;
						Downloader.DownloadListener callback = new Audio269611TrackDownloadListener(this, pendingItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						mInfoTask = task;
						String[] params = { pendingItem.uri };
						task.execute(params);
					}
					else
					{
						showTrackInfo(pendingItem, DownloadResult.empty());
					}
				}
				else
				{
					mPendingItem = pendingItem;
					TrackInfoCallback callback = new Audio269611TrackInfoLoadedCallback(this, pendingItem);
					// An asset is opened under the playlist folder when one is set. Example:
					// folder "sounds" and uri "a.mp3" open "sounds/a.mp3". If opening fails, the
					// info dialog opens with an empty result.
					if (pendingItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						mInfoTask = task;
                        try {
							String assetPath = pendingItem.uri;
							String folder = mPlaylist.folder;
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
                    		task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
							e.printStackTrace();
							mInfoTask = null;
							mPendingItem = null;
							if (mHandler != null)
							{
								mHandler.post(new Runnable()
								{
				                    @Override
									public void run()
									{
										showTrackInfo(pendingItem, DownloadResult.empty());
									}
								});
							}
                        }
					}
					else
					{
						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						mInfoTask = task;
						String[] params = { pendingItem.uri };
						task.execute(params);
					}
				}
			}
			else
			{
				// Without an item there is nothing to fetch; the dialog is removed through the
				// handler after this prepare call returns.
				if (mHandler != null)
				{
					mHandler.post(new Runnable()
					{
	                    @Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}

		default:
			break;
	}
}
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

	if (mShareMenuVisible)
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

    if (mNeedRefreshAction)
    {
    	mRefreshMenuItem = menu.findItem(R.id.refresh);
    	if (mShowProgress)
    		showRefreshAction();
    }
    else
    {
    	mRefreshMenuItem = null;
    	menu.removeItem(R.id.refresh);
    }
	
	return super.onCreateOptionsMenu(inflater, menu, true);
}
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
	if (repeatModeMenu != null)
	{
		SubMenu submenu = repeatModeMenu.getSubMenu();
		if (submenu != null)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			int id = R.id.repeat_mode_off;
			switch (repeatMode)
			{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
			}

			MenuItem menuItem = submenu.findItem(id);
			if (menuItem != null)
				menuItem.setChecked(true);
		}
	}

	return super.onPrepareOptionsMenu(menu);
}
@Override
protected void onUserLeaveHint()
{
	if (mAudioService != null)
	{
		if (!mRetainingInstance)
		{
			if (mAudioService.isPlaying())
			{
				Intent intent = new Intent(
						mAudioService.getStopAction(),
						null,
						this,
						mAudioService.getClass());
				startService(intent);
			}
		}
	}
}
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	switch (requestCode)
	{
		case 50:
		{
			if (canWriteSettings())
			{
				if (mPendingType != -1
					&& mPendingPosition != -1)
					setSoundWithPermission(mPendingType, mPendingPosition);
			}
			else
			{
				mPendingType = -1;
				mPendingPosition = -1;
			}
			break;
		}
		default:
			break;
	}
	super.onActivityResult(requestCode, resultCode, data);
}
@Override
public void onPause()
{
	super.onPause();

	if (mAudioService != null)
	{
		if (mAudioService.isPlaying())
		{
	        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        Display display = windowManager.getDefaultDisplay();
			if (display != null)
			{
		    	int rotation = display.getRotation();
		    	if (mInitialRotation == rotation)
				{
					// left while playing, not a rotation
					Intent intent = new Intent(
							mAudioService.getStopAction(),
							null,
							this,
							mAudioService.getClass());
					startService(intent);
				}
			}
		}
	}

	saveListPosition();

	// Cleared here so the retain flag set during a configuration change does not outlive it.
	mRetainingInstance = false;
}
@Override
public void onResume()
{
	super.onResume();
}
@Override
protected void onRestart()
{
	super.onRestart();

	if (mPlaylistExpandable)
	{
		AdManager.refresh();
		PlaylistStatus status = Audio269611_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
			return;
		}
		if (status == PlaylistStatus.SAVED)
			startPlaylistLoad(86400000L);
	}
}
@Override
public void onDestroy()
{
	if (mAudioService != null && !mRetainingInstance && mAudioService.isPlaying())
	{
		Intent intent = new Intent(
				mAudioService.getStopAction(),
				null,
				this,
				mAudioService.getClass());
		startService(intent);
	}

	if (mInfoTask != null)
	{
		mInfoTask.cancel(true);
		mInfoTask = null;
	}
	mPendingItem = null;
	mAudioService = null;

	super.onDestroy();
}
@Override
public void onStop()
{
	super.onStop();

	if (mPlaylistExpandable)
    	if (!Audio269611_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

	if (mCacheTask != null)
	{
		mCacheTask.cancel(true);
		mCacheTask = null;
	}

	if (mServiceBound)
	{
		unbindService(mPlaybackConnection);

		mServiceBound = false;
		mServiceBinding = false;
	}

	if (mAudioReceiver != null)
	{
		mBroadcastManager.unregisterReceiver(mAudioReceiver);
		mAudioReceiver = null;
	}

	if (mRingtoneReceiver != null)
	{
		mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
		mRingtoneReceiver = null;
	}

	if (mPlaylistReceiver != null)
	{
		mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
		mPlaylistReceiver = null;
	}

	mTrackTitleView = null;
	mSeekBar = null;

	hideRefreshAction();
}
@Override
public void onStart()
{
	super.onStart();

	mPlayerType = PodcastPreferences.getPlayerType(this);

	// bind to Service
	if (!mServiceBound && !mServiceBinding)
	{
		mServiceBinding = true;

		Intent intent = new Intent(
				"com.dranenix.voicesofmlbb.soundboard.action.START",
				null,
				this,
				SoundboardService.class);
		intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
		bindService(intent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
	}

	if (mAudioReceiver == null)
	{
		IntentFilter audioFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
		audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
		audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
		audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mAudioReceiver= new AudioServiceReceiver();
		if (mAudioReceiver != null)
			mBroadcastManager.registerReceiver(mAudioReceiver,
					audioFilter);
	}

	if (mRingtoneReceiver == null)
	{
		IntentFilter audioFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
		audioFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mRingtoneReceiver= new SetRingtoneReceiver();
		if (mRingtoneReceiver != null)
			mBroadcastManager.registerReceiver(mRingtoneReceiver,
					audioFilter);
	}

	if (mPlaylistReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		mPlaylistReceiver = new PlaylistManagerReceiver();
		if (mPlaylistReceiver != null)
		{
			mBroadcastManager.registerReceiver(mPlaylistReceiver,
			filter);
		}
	}
}
@Override
public Object onRetainCustomNonConfigurationInstance()
{
	mRetainingInstance = true;

	return super.onRetainCustomNonConfigurationInstance();
}
@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);

	if (mPendingItem != null)
		outState.putParcelable("GettingTrackInfo", mPendingItem);

	outState.putString("LastBad7Html", mLastErrorHtml);

	outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
	if (mShowingTrackInfo && (mTrackInfoView != null))
	{
		View temp = mTrackInfoView.findViewById(R.id.scrollview);
		if (temp != null)
		{
			int scrollY = temp.getScrollY();
			mTrackInfoScrollY = scrollY;
			outState.putInt("TrackInfoScrollY", scrollY);
		}
	}
	outState.putString("TrackInfoTitle", mTrackInfoTitle);
	outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
	outState.putString("TrackInfoArtist", mTrackInfoArtist);
	outState.putString("TrackInfoYear", mTrackInfoYear);
	outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
	outState.putString("TrackInfoDescription", mTrackInfoDescription);

	outState.putBoolean("StartProgressWhenActionReady", mShowProgress);
	outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);

	outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

	outState.putString("StatusText", mStatusText);
}
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	// Handle item selection
	boolean handled = false;
	switch (item.getItemId())
	{
		case R.id.share:
		{
			String message = "";
			// An active service supplies the share text: the now-playing title, if it is not the
			// no-track text, followed by the uri of a remote current item. Otherwise the
			// playlist's current track is described, and an empty message falls back to the theme
			// name.
			if ((mAudioService != null) && mAudioService.isActive())
			{
				String trackTitle = mAudioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = mAudioService.getCurrentItem();
				if (item2 != null)
				{
					if (item2.isRemote())
					{
						if (message.length() > 0)
							message += " ";
						message += item2.uri;
					}
				}
			}
			else if (mPlaylist != null
					&& mPlaylist.getCurrentIndex() != -1)
			{
				message = describeTrack(mPlaylist.getCurrentItem());
			}
            if (message.length() == 0)
				message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, mThemeIndex));

 			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (mAudioService != null)
			{
				Intent intent = new Intent(
						mAudioService.getStopAction(),
						null,
						this,
						mAudioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
		{
			// This screen always answers with the no-current-track toast.
			String message = getString(R.string.no_current_track);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
		{
			// Repeat items count as handled only when a playlist exists.
			if (mPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (mPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (mPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.refresh:
			{
				// The scroll position is saved before re-expanding, so refreshTrackList can
				// restore it when the new list arrives.
				saveListPosition();
				expandPlaylist();
				
	            getAnalyticsEventName();
	            getActivityTitleForAnalytics();
	            Analytics.logEvent("Soundboard", "Refresh", "Audio269611");
			}
			handled = true;
			break;
	}
	return handled || super.onOptionsItemSelected(item);
}
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}
private void hideRefreshAction()
{
    if (mRefreshMenuItem != null)
    	android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
    mShowProgress = false;
}
private void showRefreshAction()
{
    if (mRefreshMenuItem != null)
    {
		android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
		mShowProgress = false;
    } 
    else
    	mShowProgress = true;
}
private void playTrackAt(int position)
{
	if (mPlaylist != null)
		mPlaylist.setCurrentIndex(position);

	PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
	AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && mAudioService != null)
    {
		mAudioService.setPlaylist(mPlaylist);
		mAudioService.playerType = 1;
		mAudioService.setAutoPlay(false);

		Intent playIntent = new Intent(
				mAudioService.getPlayAction(),
				null,
				this,
				mAudioService.getClass());
		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
		startService(playIntent);

		mTrackTitleView = null;
		// When the connection was lost, the play intent is reused to bind again.
		if (!mServiceBound)
		{
			mServiceBinding = true;
			bindService(playIntent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
		}
    }
}
@Override
public void onClick(View view)
{
	if (view != null)
	{
		int id = view.getId();
		if (id == R.id.play)
		{
			if (mAudioService != null)
			{
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.playerType = 1;

				Intent playIntent = new Intent(
						mAudioService.getPlayAction(),
						null,
						this,
						mAudioService.getClass());
				playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio269611");
			}
		}
		else if (id == R.id.pause)
		{
			if (mAudioService != null)
				startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (mAudioService != null)
				startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistPlaying())
				startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
			else if (mPlaylist != null)
			{
				mPlaylist.previous();
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
				startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
			else if (mPlaylist != null)
			{
				mPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// the shuffle mode is only looked up, not applied
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
}
@Override
public final void onItemClick(int position)
{
	// Negative positions, such as a row not bound to the adapter, are ignored.
	if (position < 0)
		return;

	playTrackAt(position);

	getAnalyticsEventName();
	getActivityTitleForAnalytics();
	Analytics.logEvent("Soundboard", "Play", "Audio269611");
}
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position)
{
	if (mPlaylist != null && mPlaylist.isValidIndex(position))
	{
		AudioItem item = mPlaylist.getItem(position);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (mRingtoneEnabled && isPhoneAvailable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (mNotificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (mAlarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (mShareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
}
@Override
public boolean onContextItemSelected(MenuItem item)
{
	int index = item.getItemId();
	if (index == -1)
		return super.onContextItemSelected(item);

	int groupId = item.getGroupId();
	// Details set mPendingItem and show dialog 3, whose prepare step starts the lookup.
	if (groupId == 6) // details
	{
		if (mPlaylist != null)
		{
			AudioItem listItem = mPlaylist.getItem(index);
			if (listItem != null)
			{
				mPendingItem = listItem;
				showDialog(3);
			}
		}
		return true;
	}

	boolean logPlay = false;
	switch (groupId)
	{
		case 1: // ringtone
			if (mRingtoneEnabled)
			{
				// On API 23 and above, write-settings access is checked first and the storage
				// permission step comes after it.
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings)
					setSoundWithPermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
			}
			break;
		case 2: // notification sound
			if (mNotificationEnabled)
			{
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings)
					setSoundWithPermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
			}
			break;
		case 3: // alarm sound
			if (mAlarmEnabled)
			{
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings)
					setSoundWithPermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
			}
			break;
		case 4: // share
			if (mShareEnabled)
			{
				Intent sendIntent = null;
				if (mPlaylist != null)
				{
					AudioItem listItem = mPlaylist.getItem(index);
					if (listItem != null)
					{
						String message = describeTrack(listItem);
						if (message.length() == 0)
							message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, mThemeIndex));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						String message = getString(R.string.error_could_not_get_selected_item);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
				if (sendIntent != null)
	 				startActivity(sendIntent);
			}
			break;
		case 11: // play from cache
		{
			if (mPlaylist != null)
			{
				AudioItem audioItem = mPlaylist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
			        // Each PendingIntent gets its own request code from IdGenerator, so the play
			        // intent and the nested load intent do not replace each other.
			        int requestCode = IdGenerator.nextId();

					Intent serviceIntent;
					Playlist playlist = mPlaylist;
					String title = audioItem.title;
					serviceIntent = new Intent(
							"com.dranenix.voicesofmlbb.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					if (playlist != null)
						serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
					serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
							Audio269611_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty())
						serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);

					Intent listIntent = Audio269611_PlaylistManager.createLoadIntent(
						this,
						"Audio269611_playlist.json");
					// The nested intent lets the receiver reload this playlist from its file.
					serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							IdGenerator.nextId(),
							listIntent,
							0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
					if (pendingIntent != null)
					{
						// A bound cache service is called directly; otherwise the DOWNLOAD action
						// starts it with autoplay and the play intent.
						if (mCacheService != null)
						{
                            mCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent(
									"com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
									null,
                                    getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						logPlay = true;
					}
					else
					{
						int id = R.string.error_unable_to_start_audio_service;
						Toast toast = Toast.makeText(Audio269611.this, id, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			break;
		}
		case 12: // download
		{
			if (mPlaylist != null)
			{
				AudioItem audioItem = mPlaylist.getItem(index);
				// Downloads skip tracks that are not cacheable and live streams, and go through a
				// start intent when the cache service is not bound.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					Intent intent;
					if (mCacheService == null)
					{
						intent = new Intent(
								"com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
								null,
                                getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
						mCacheService.download(audioItem.uri);
				}
			}
			break;
		}
		case 13: // cancel caching
		{
			if (mPlaylist != null && mCacheService != null)
			{
				AudioItem audioItem = mPlaylist.getItem(index);
				if (audioItem != null)
					mCacheService.cancelDownload(audioItem.uri);
			}
			break;
		}
		case 14:
		case 15:
		{
			playTrackAt(index);
			logPlay = true;
			break;
		}
		case 16: // pause
		{
			// Pause and stop act only on the row the service is playing from this playlist.
			if (mAudioService != null
					&& (mPlaylist != null) && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
					&& mPlaylist.isCurrentIndex(index))
			{
				mAudioService.playerType = 1;
				mAudioService.setAutoPlay(false);
				Intent intent = new Intent(
						mAudioService.getPauseAction(),
						null,
						this,
						mAudioService.getClass());
				startService(intent);
			}
			break;
		}
		case 17: // stop
		{
			if (mAudioService != null
					&& (mPlaylist != null) && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
					&& mPlaylist.isCurrentIndex(index))
			{
				mAudioService.playerType = 1;
				mAudioService.setAutoPlay(false);
				Intent intent = new Intent(
						mAudioService.getStopAction(),
						null,
						this,
						mAudioService.getClass());
				startService(intent);
			}
			break;
		}
		case 18: // stop and reset
		{
			if (mAudioService != null && mPlaylist != null)
			{
				boolean itemReset = false;
				// The service's current row is rewound to 0 and its cache progress reset; any
				// other row only has its cache progress reset, which needs a bound cache service.
				// The list is redrawn only when something was reset.
				if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index))
				{
					mAudioService.playerType = 1;
					mAudioService.setAutoPlay(false);
					mAudioService.seekTo(0);
					if (mCacheService != null)
						mCacheService.setCacheProgress(mPlaylist.getUri(index), 0);
					itemReset = true;
				}
				else if (mCacheService != null)
				{
					mCacheService.setCacheProgress(mPlaylist.getUri(index), 0);
					itemReset = true;
				}
				if (itemReset)
				{
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case 19: // delete
		{
			if (mPlaylist != null)
			{
				AudioItem audioItem = mPlaylist.getItem(index);
				if (audioItem != null)
				{
					Intent intent;
					if (mCacheService == null)
					{
						intent = new Intent(
								"com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
								null,
                                getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
						mCacheService.deleteCache(audioItem.uri);
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
	}
	// Cache playback and the play groups are logged as plays.
	if (logPlay)
	{
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269611");
	}
	return true;
}
private String describeTrack(AudioItem listItem)
{
	String trackDescription = "";
	if (listItem != null)
	{
		String title = listItem.title;
		if ((title != null) && (title.length() > 0))
		{
			String album = listItem.album;
			String artist = listItem.artist;
			String year = listItem.year;
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			if (hasAlbum || hasArtist || hasYear)
			{
				String billboard = title + " (";
				if (hasAlbum)
				{
					billboard += album;
					if (hasArtist)
					{
						billboard += ", ";
						billboard += artist;
					}
					if (hasYear)
					{
						billboard += ", ";
						billboard += year;
					}
				}
				else if (hasArtist)
				{
					billboard += artist;
					if (hasYear)
					{
						billboard += ", ";
						billboard += year;
					}
				}
				else if (hasYear)
				{
					billboard += year;
				}
				billboard += ")";
				title = billboard;
			}

			if (listItem.isRemote())
			{
				if (title.length() > 0)
					title += " ";
				title += listItem.uri;
			}

			trackDescription = title;
		}
		else
		{
			String address = listItem.uri;
			if (address != null && address.length() > 0)
				trackDescription = listItem.uri;
		}
	}
	return getString(R.string.listening_to, trackDescription);
}
private boolean canWriteSettings()
{
	return (Build.VERSION.SDK_INT < 23) ? true : Settings.System.canWrite(this);
}
private boolean isPhoneAvailable()
{
	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}
private static boolean isExternalStorageMounted()
{
	String state = Environment.getExternalStorageState();
	return Environment.MEDIA_MOUNTED.equals(state);
}
/**
 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
 */
void finishTrackInfoLoad()
{
	mInfoTask = null;
	mPendingItem = null;
}
/**
 * Drops the built track-info dialog, so the next showDialog builds its views from the current
 * fields.
 */
void updateTrackInfoViews()
{
	removeDialog(2);
}
/**
 * Makes the track-info dialog open at its top.
 */
void prepareTrackInfoDialog()
{
	mTrackInfoScrollY = 0;
}
}
