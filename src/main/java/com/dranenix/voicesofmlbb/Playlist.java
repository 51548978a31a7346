/*
 * Playlist holds an ordered list of AudioItems, a cursor (currentIndex, -1 for none) and an
 * optional cached shuffle order, and next and previous walk that order under the repeat and
 * shuffle modes. PlaylistExpander gathers tracks from a screen's resource arrays, fetches remote
 * .m3u lists over the network and builds a Playlist from them. PlaylistLoader turns a Playlist
 * into one JSON object in a private file and back. Both helpers keep a volatile state, so another
 * thread can cancel a running read, which their loops check between tracks or lines.
 */
package com.dranenix.voicesofmlbb;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with a cursor that moves by the repeat and shuffle modes.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Why the cursor moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL, TRACK_COMPLETED
	}

	/** Where a playlist's tracks come from. */
	public enum PlaylistSource {
		MANUAL
	}

	/**
	 * Shared by all playlists and created on first use by prepare.
	 */
	private static Random random;

	public String id;
	public String name;
	public String description;
	public String author;
	public String category;
	public String artwork;
	public String version;
	/** Asset sub-folder of the tracks; null or "" for the assets root. */
	public String folder;
	/** Class name of the screen that owns the playlist. */
	public String className;
	public PlaylistSource source = PlaylistSource.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The service's playback state, carried over when a new version of the playlist replaces it. */
	public AudioService.PlaybackState playbackState;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * setCurrentIndex keeps this either -1 or a valid index.
	 */
	private int currentIndex = -1;
	/**
	 * Holds every index once in random order. It is rebuilt when it is null or its size no longer
	 * matches the list, and next clears it so that each full pass with repeat ALL_TRACKS is
	 * shuffled again.
	 */
	private List<Integer> shuffleOrder;

	/** Makes sure the random source for shuffling exists. */
	public static void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when a track of the screen's arrays is a remote playlist, so the screen's playlist has
	 * to be expanded (and is saved) through its playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(trackFilesResId);
		for (int i = 0; i < files.length; i++) {
			// When the types array is shorter than the files array, parse gets null as the type
			// for the remaining files.
			if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The track's address, or null for an index outside the playlist. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** True when the index names a track that has something to play. */
	public boolean isPlayable(int index) {
		String uri = getUri(index);
		// An empty address counts as nothing to play, as does an index outside the list.
		return uri != null && uri.length() > 0;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Moves the cursor; an index outside the playlist clears it to -1. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even while the cursor itself is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by AudioItem.isSameAs and returns the first equal track, so a later
			// duplicate is never found.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri skips the loop and gives -1. The comparison is exact string equality.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. Returns false, leaving the cursor where it was, at the
	 * end of the playlist with repeat OFF. A finished track plays again with repeat ONE_TRACK.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only an automatic advance repeats the track, so a MANUAL next still moves on under
		// ONE_TRACK. Without a valid cursor it falls through to the normal move.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// With no current track, indexOf gives -1 and position 0, so next starts at the head of
		// the play order. Example: with order [2, 0, 1] and current 0, position is 2 and the new
		// track is 1.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				// The cursor stays where it was, for example on index 4 of 5 tracks in sequential
				// order.
				return false;
			}
			// Clearing the cached order makes playOrder draw a new random order for the next pass.
			// In sequential mode the order is simply 0..size-1 again.
			shuffleOrder = null;
			order = playOrder();
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order; at the start it wraps only with repeat ALL_TRACKS. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = playOrder();
		// With no current track, indexOf gives -1 and position -2, which falls into the wrap
		// below.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			// Without a valid current track, previous goes to the last track of the play order
			// whatever the repeat mode, for example index 4 of 5 sequential tracks with the cursor
			// at -1.
			if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Track indexes in the order they play: as listed, or a random order kept until it runs out. */
	private List<Integer> playOrder() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return order;
		}
		// A change in size, for example after tracks were added, discards the cached order.
		// Otherwise the same order is reused, so one pass visits each track once.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			prepare();
			// The caller gets the cached list itself, not a copy.
			Collections.shuffle(order, random);
			shuffleOrder = order;
		}
		return shuffleOrder;
	}

	/** True when the other is the same playlist, that is the same screen's list, in any version. */
	public boolean isSamePlaylist(Playlist other) {
		// Versions and tracks are not compared, so two versions of one screen's list count as the
		// same. Two playlists with null id and null name are also the same.
		return other != null && (other == this || (equal(id, other.id) && equal(name, other.name)));
	}

	/** True when the other is this playlist with the same tracks in the same order. */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		// Compared track by track through isSameAs, so order matters: the same tracks in swapped
		// places do not match.
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(((Playlist) other).getItem(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Builds a playlist from a screen's track arrays. A track of type PLAYLIST is a remote ".m3u"
	 * list, which {@link #expand} replaces by the tracks it lists.
	 */
	public static class PlaylistExpander {

		/**
		 * The state is PENDING until expand runs. cancel can set CANCELLED in any state, and
		 * expand then stops at the next track or line.
		 */
		private enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public String id;
		public String name;
		public String description;
		public String author;
		public String category;
		public String artwork;
		public String version;
		public String folder;
		public String className;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/** The address a remote playlist named by a relative address is read from; null for none. */
		public String playlistServer;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile, so a cancel from another thread is seen by the loops in expand and readM3u.
		 */
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
			// The context's runtime class, so passing an activity records that activity's class
			// name.
			className = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four arrays as they are, without fetching remote playlists. */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			// Unlike expand, this keeps PLAYLIST tracks as single items and leaves the state
			// unchanged.
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			// The files array sets the count. Shorter title, description or type arrays give null
			// for the missing entries.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.TrackType.parse(at(types, i), files[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four arrays, each remote playlist replaced by its tracks. A playlist
		 * that can't be read makes the expansion fail, and {@link #build} then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel before the call leaves the items untouched, and build still returns a
			// playlist with whatever was added before.
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			try {
				// Once another thread cancels, the loop stops at the next track, and the tracks
				// already added stay.
				for (int i = 0; i < files.length && state == State.RUNNING; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i), files[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						// readM3u blocks on the network on the calling thread, so expand must not
						// run on the main thread.
						readM3u(files[i]);
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A cancel that arrived during the failed read keeps CANCELLED instead of FAILED.
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
			}
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
			return this;
		}

		/**
		 * Reads an ".m3u" list: one address a line, "#EXTINF:length,title" naming the next one; a
		 * length of -1 marks a live stream.
		 */
		private void readM3u(String address) throws IOException {
			// A relative address is resolved against playlistServer. With no server the address
			// must be absolute, otherwise new URL throws MalformedURLException, an IOException,
			// and the expansion fails.
			URL base = new URL(playlistServer != null && playlistServer.length() > 0 ? new URL(playlistServer) : null, address);
			BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
			try {
				String title = null;
				boolean live = false;
				String line;
				while ((line = reader.readLine()) != null && state == State.RUNNING) {
					line = line.trim();
					// "#EXTINF:-1,Live Show" gives the title "Live Show" and live true, while
					// "#EXTINF:215,Song" gives "Song" and live false.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
						title = line.substring(line.indexOf(',') + 1).trim();
						live = line.substring("#EXTINF:".length()).trim().startsWith("-1");
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Entries are resolved against the list's own address, so a relative entry
						// is taken from the list's own folder.
						String uri = new URL(base, line).toString();
						// A track without a preceding #EXTINF is titled by its line as written.
						// title and live are reset after each entry, so they apply to one track
						// only.
						items.add(new AudioItem(uri, title != null ? title : line, null,
								live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.parse(null, uri)));
						title = null;
						live = false;
					}
				}
			} finally {
				reader.close();
			}
		}

		private static String at(String[] array, int index) {
			// Gives null for a missing array or for an index past its end.
			return array != null && index < array.length ? array[index] : null;
		}

		/** The playlist, or null when the expansion failed. */
		public Playlist build() {
			// Only FAILED gives null. A cancelled expansion still builds with the tracks added so
			// far, and a PENDING one builds from the addTracks items alone.
			if (state == State.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.version = version;
			playlist.folder = folder;
			playlist.className = className;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// The items are copied into the playlist's own list, so later additions to the
			// expander don't reach it. The AudioItem objects themselves are shared, and the new
			// cursor is -1.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's private files, as JSON with the time it was
	 * written.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a read or write. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A file that is not JSON leaves the loader failed.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			StringBuilder text = new StringBuilder();
			// A missing file throws here, before any line is read, and the loader is left LOADING.
			FileInputStream in = context.openFileInput(filename);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				// A cancel stops reading at the next line, and the text read so far is then
				// dropped with the state left CANCELLED.
				while ((line = reader.readLine()) != null && state == LoaderState.LOADING) {
					text.append(line).append('\n');
				}
			} finally {
				in.close();
			}
			if (state != LoaderState.LOADING) {
				return;
			}
			try {
				json = new JSONObject(text.toString());
				// A file without a numeric "timestamp" also fails here, since getLong throws
				// JSONException.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		/** The playlist read by {@link #load}, or null when nothing was read. */
		public Playlist read(Context context) {
			if (json == null) {
				return null;
			}
			Playlist result = new Playlist();
			// A missing key reads back as null, which is how save leaves a null field, because
			// Android's JSONObject.put removes the key for a null value.
			result.id = json.optString("id", null);
			result.name = json.optString("name", null);
			result.description = json.optString("description", null);
			result.author = json.optString("author", null);
			result.category = json.optString("category", null);
			result.artwork = json.optString("artwork", null);
			result.version = json.optString("version", null);
			result.folder = json.optString("folder", null);
			result.className = json.optString("className", null);
			// valueOf throws IllegalArgumentException for a name that is no constant, so a file
			// with such a value makes read throw instead of returning null.
			result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.MANUAL.name()));
			result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				// The track type defaults to ASSET when the file names none.
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null),
						AudioItem.TrackType.valueOf(track.optString("type", AudioItem.TrackType.ASSET.name())));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				result.items.add(item);
			}
			// setCurrentIndex checks the index against the tracks just read, so a stored index
			// past the end becomes -1.
			result.setCurrentIndex(json.optInt("currentIndex", -1));
			return result;
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			// The same stamp is written into the file and kept on the loader, so timestamp equals
			// what load would later read back.
			timestamp = System.currentTimeMillis();
			String text;
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("category", playlist.category);
				out.put("artwork", playlist.artwork);
				out.put("version", playlist.version);
				out.put("folder", playlist.folder);
				out.put("className", playlist.className);
				out.put("source", playlist.source.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				// Read straight from the field, so a playlist with no current track stores -1.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("type", item.type.name());
					tracks.put(track);
				}
				out.put("tracks", tracks);
				text = out.toString();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// Nothing is opened or written when building the JSON fails, so the existing file
				// stays as it was.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file, which is truncated as soon as it opens,
			// before the text is written.
			FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			Writer writer = new OutputStreamWriter(stream, "UTF-8");
			try {
				writer.write(text);
			} finally {
				// Closing the writer flushes it and closes the file stream under it.
				writer.close();
			}
			// A cancel during the write leaves CANCELLED, even though the file was written in
			// full.
			if (state == LoaderState.SAVING) {
				state = LoaderState.DONE;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/** True while a read or write is under way. */
		public boolean isRunning() {
			// FAILED, DONE and CANCELLED all count as not running.
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
