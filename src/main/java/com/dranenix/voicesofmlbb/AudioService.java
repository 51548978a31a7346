/*
 * Drives one MediaPlayer per track through STOPPED, PREPARING, PLAYING and PAUSED, and broadcasts
 * each change together with the player type. Requests arrive as start intents and run in
 * onStartCommand. The prepare, completion and error callbacks then advance or stop the track, and
 * the playlist decides which track comes next. A play request for a playlist the service doesn't
 * hold is parked until a playlist manager calls onPlaylistLoaded, which reaches every live
 * instance through a static list. While playing, a handler task broadcasts the position once a
 * second.
 */
package com.dranenix.voicesofmlbb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset files, files held in the download
 * cache, or remote files streamed from their address. Screens bind to it, hand it their playlist
 * and start it with the play, pause, stop, previous and next actions; it reports its state, the
 * position and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		STOPPED, PREPARING, PLAYING, PAUSED
	}

	static final String EXTRA_TRACK_INDEX = "com.dranenix.voicesofmlbb.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.dranenix.voicesofmlbb.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.dranenix.voicesofmlbb.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.dranenix.voicesofmlbb.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.broadcast.ERROR";

	// the download cache file every screen makes current
	private static final String CACHE_FILENAME = "audio_cache.dat";
	// how often the position is broadcast while playing
	private static final long POSITION_INTERVAL_MILLIS = 1000L;

	// services alive in this process, told about playlists the playlist managers load
	private static final List<AudioService> runningServices = new CopyOnWriteArrayList<AudioService>();
	// the playlist a playlist manager loaded last, until an expansion makes it outdated
	private static volatile Playlist loadedPlaylist;

	/** Which kind of screen controls the service; sent along with each state change. */
	public int playerType;

	/**
	 * Null until a screen hands one over or a play request loads one; most actions do nothing
	 * while it is null.
	 */
	private Playlist playlist;
	private boolean autoPlay = true;
	/**
	 * A new player is made for every track; only the current one's callbacks are acted on.
	 */
	private MediaPlayer mediaPlayer;
	private PlaybackState state = PlaybackState.STOPPED;
	private AudioItem currentItem;
	/**
	 * Set in playCurrentTrack: false for assets and cached files, true when the remote address
	 * itself is played.
	 */
	private boolean streaming;
	// a play request that waits for its playlist to be loaded
	private String pendingPlaylistId;
	/**
	 * -1 means no index; an invalid index keeps the playlist's current track.
	 */
	private int pendingTrackIndex = -1;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reposts itself every second only while PLAYING. setState removes it on every change, so at
	 * most one copy is queued.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.PLAYING) {
				broadcastPosition(getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * Called by the playlist managers when a saved playlist was loaded. A play request that waits
	 * for this playlist (a download's autoplay) starts now.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		// Every non-null playlist is remembered, even when no service waits for it, so a later
		// play request for its id starts at once without loading.
		loadedPlaylist = playlist;
		for (final AudioService service : runningServices) {
			// The pending play runs on each service's handler, made in onCreate on the main
			// thread, not on the caller's thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playPendingRequest(playlist);
				}
			});
		}
	}

	/**
	 * Called by the playlist managers when a playlist was expanded: a loaded copy of it is
	 * outdated, so a later play request loads the playlist again.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		// Read once into a local so that the check uses one value; only a playlist that is the
		// same as the remembered one clears it.
		Playlist loaded = loadedPlaylist;
		if (playlist != null && loaded != null && loaded.isSamePlaylist(playlist)) {
			loadedPlaylist = null;
		}
	}

	/** The prefix of this service's actions. */
	protected String getActionPrefix() {
		// Protected, so a subclass can give its own action names; all five action getters build on
		// this prefix.
		return "com.dranenix.voicesofmlbb.audio.action.";
	}

	public String getPlayAction() {
		return getActionPrefix() + "PLAY";
	}

	public String getPauseAction() {
		return getActionPrefix() + "PAUSE";
	}

	public String getStopAction() {
		return getActionPrefix() + "STOP";
	}

	public String getNextAction() {
		return getActionPrefix() + "NEXT";
	}

	public String getPreviousAction() {
		return getActionPrefix() + "PREVIOUS";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		runningServices.add(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The player type is kept when the intent carries none, so every later state broadcast
			// sends the last type received.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause();
			} else if (getStopAction().equals(action)) {
				stop();
				// a bound service lives on until its screens unbind
				stopSelf();
			} else if (getNextAction().equals(action)) {
				// When next or previous reports false, nothing changes and the current track keeps
				// playing.
				if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
					playCurrentTrack();
				}
			} else if (getPreviousAction().equals(action)) {
				if (playlist != null && playlist.previous()) {
					playCurrentTrack();
				}
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removed first so that later onPlaylistLoaded calls no longer post to this service; the
		// position task is cancelled before the player is released.
		runningServices.remove(this);
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service the playlist it plays from; the track playing goes on. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Sets whether the next track starts by itself when one ends. Without it a finished track
	 * is followed only when the playlist repeats.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** True while a track is being prepared or plays. */
	public boolean isPlaying() {
		return state == PlaybackState.PLAYING || state == PlaybackState.PREPARING;
	}

	public boolean isPaused() {
		return state == PlaybackState.PAUSED;
	}

	public boolean isStopped() {
		return state == PlaybackState.STOPPED;
	}

	/** True when a track is playing, paused or being prepared. */
	public boolean isActive() {
		return currentItem != null && state != PlaybackState.STOPPED;
	}

	/** True when the track comes from a remote address rather than an asset or the cache. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The track played last, also after it stopped; null before the first one. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The active track's name, or the no-track text. */
	public String getNowPlayingText() {
		return isActive() ? getCurrentItemName() : getString(R.string.no_track);
	}

	/** The current track's title, or its address when untitled. */
	private String getCurrentItemName() {
		String title = currentItem.title;
		return title != null && title.length() > 0 ? title : currentItem.uri;
	}

	/** True when the player holds a prepared track, playing or paused. */
	private boolean hasPreparedTrack() {
		// PREPARING is left out because MediaPlayer position and duration are not valid before
		// preparing completes.
		return mediaPlayer != null && (state == PlaybackState.PLAYING || state == PlaybackState.PAUSED);
	}

	/** The position in milliseconds, or -1 without a prepared track. */
	public int getCurrentPosition() {
		if (hasPreparedTrack()) {
			return mediaPlayer.getCurrentPosition();
		}
		return -1;
	}

	/** The length of the prepared track in milliseconds, or 0 without one. */
	public int getDuration() {
		if (hasPreparedTrack()) {
			return mediaPlayer.getDuration();
		}
		return 0;
	}

	/**
	 * Ignored while preparing or stopped. The new position is broadcast at once rather than at the
	 * next once-a-second update.
	 */
	public void seekTo(int position) {
		if (hasPreparedTrack()) {
			mediaPlayer.seekTo(position);
			broadcastPosition(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track the intent names. A download's autoplay names its playlist too: when the
	 * service doesn't hold that playlist, it is loaded first through the intent's load request.
	 */
	private void play(Intent intent) {
		// Example: with index 3 and playlist id "p" while the service holds "q", a remembered
		// loaded playlist "p" is played from track 3; otherwise the request is parked and the load
		// intent is sent.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylist;
			if (loaded != null && playlistId.equals(loaded.id)) {
				playTrack(loaded, index);
				return;
			}
			// Only one request is parked; a second request replaces the first.
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
					pendingTrackIndex = -1;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// An index of -1 or one out of range leaves the playlist's current track in place.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		}
		// Only a pause on the same track resumes and keeps the position; every other case restarts
		// the current track from the beginning.
		if (state == PlaybackState.PAUSED && mediaPlayer != null
				&& AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
			mediaPlayer.start();
			setState(PlaybackState.PLAYING);
		} else {
			playCurrentTrack();
		}
	}

	/**
	 * Only a request for this playlist's id is finished. It is cleared before playing, so it runs
	 * once.
	 */
	private void playPendingRequest(Playlist loaded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			int index = pendingTrackIndex;
			pendingPlaylistId = null;
			pendingTrackIndex = -1;
			playTrack(loaded, index);
		}
	}

	/**
	 * The loaded playlist replaces the one the service held and becomes its own.
	 */
	private void playTrack(Playlist newPlaylist, int index) {
		playlist = newPlaylist;
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		}
		playCurrentTrack();
	}

	private void pause() {
		// A pause in any other state, such as PREPARING, is ignored.
		if (state == PlaybackState.PLAYING) {
			mediaPlayer.pause();
			setState(PlaybackState.PAUSED);
		}
	}

	private void stop() {
		// The player is released even when already stopped. Position 0 is broadcast only on a real
		// change, so screens reset their progress once.
		releasePlayer();
		if (state != PlaybackState.STOPPED) {
			setState(PlaybackState.STOPPED);
			broadcastPosition(0);
		}
	}

	/** Starts the playlist's current track from the beginning. */
	private void playCurrentTrack() {
		// With no playlist or no current item, playback stops instead of starting.
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			stop();
			return;
		}
		// The old player is released before the new one is made, so only one exists at a time, and
		// the identity checks in the callbacks ignore any other.
		releasePlayer();
		currentItem = item;
		streaming = false;
		MediaPlayer player = new MediaPlayer();
		mediaPlayer = player;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED goes out before preparing, so screens learn the index even when the track
		// then fails.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		try {
			if (item.isAsset()) {
				// The descriptor is closed as soon as setDataSource returns, and also when it
				// throws.
				AssetFileDescriptor fd = getAssets().openFd(getAssetPath(item));
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				// A downloaded copy is preferred; only without one is the track streamed from its
				// address.
				String cachedPath = getCachedPath(item.uri);
				if (cachedPath != null) {
					player.setDataSource(cachedPath);
				} else {
					streaming = true;
					player.setDataSource(item.uri);
				}
			}
			// PREPARING is set before prepareAsync so that onPrepared finds it. A failure in any
			// step above goes to failTrack, which broadcasts an error and stops.
			setState(PlaybackState.PREPARING);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			failTrack();
		}
		// Sent on both success and failure after the state is settled, so the text matches
		// PREPARING or the no-track text after a stop.
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	private String getAssetPath(AudioItem item) {
		// With folder "voices" and uri "a.ogg" the asset path is "voices/a.ogg"; without a folder
		// it is the uri alone.
		String folder = playlist.folder;
		return folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
	}

	/** The downloaded copy of a remote track, or null when the cache holds none. */
	private static String getCachedPath(String uri) {
		// Looks only in the cache registered as audio_cache.dat. An entry marked downloaded whose
		// file is gone counts as not cached, so the track is streamed.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		if (cache != null && cache.isDownloaded(uri)) {
			String path = cache.getPath(uri);
			if (path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Starts only if this is still the current player and nothing has changed the state in the
		// meantime.
		if (player == mediaPlayer && state == PlaybackState.PREPARING) {
			player.start();
			setState(PlaybackState.PLAYING);
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if (player != mediaPlayer) {
			return;
		}
		// repeat and shuffle are the playlist's: it names the next track, or none at the end
		if (playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF)
				&& playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			// With autoplay off and repeat OFF the track ends in stop(); otherwise the playlist's
			// next() decides, and a false result also stops.
			playCurrentTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (player == mediaPlayer) {
			failTrack();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Reports that the current track can't be played, and stops. */
	private void failTrack() {
		// The error goes out before the STOPPED state change, so screens get the message first.
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.error_unable_to_play_track, getCurrentItemName())));
		stop();
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			// Nulling the field makes hasPreparedTrack false and stops callbacks from matching the
			// released player.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Every change first cancels the position task; only entering PLAYING starts it again at
		// once.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.PLAYING) {
			handler.post(positionUpdater);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	private void broadcast(Intent intent) {
		// CATEGORY_DEFAULT is added to every broadcast, the same category the cache services add
		// to theirs.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
