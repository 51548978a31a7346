/*
 * Keeps per-track entries in an access-ordered LinkedHashMap, so every get or put moves an entry
 * to the end and the first entry is the least recently used. Eviction happens inside
 * removeEldestEntry, right after an insert. State changes reach the status listener outside the
 * lock. The whole map can be copied from another map or written to and read from a stream.
 */
package com.dranenix.voicesofmlbb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by key (a track's address), least recently used first. Past the capacity the
 * oldest entry is dropped and its downloaded file deleted. Saved to and read from a file as a
 * JSON array of the entries.
 */
public class AudioCacheMap {

	/** Told when the map deletes the file of a dropped entry; filename is the entry's key. */
	public interface CacheDeleteListener {
		void onFileDeleted(String filename, String filepath, boolean deleted);
	}

	/**
	 * With capacity 0, any put makes the size 1 > 0 and the new entry is evicted at once, so this
	 * shared map always stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	PlaylistHolder.CacheStatusListener statusListener;
	CacheDeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument, true, selects access order, which is what makes the eldest entry the
		// least recently used one.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// This runs after each insert. With capacity 3, adding a fourth key gives size 4 >
				// 3, so the eldest entry is removed; only one entry goes per insert.
				if (size() <= capacity) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// The file is deleted only when the entry is marked downloaded and has a path; the
				// entry itself is dropped either way.
				if (item.downloaded && item.downloadPath.length() > 0) {
					boolean deleted = new File(item.downloadPath).delete();
					CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) {
						listener.onFileDeleted(eldest.getKey(), item.downloadPath, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * A missing key gets a new empty entry, so every setter can evict an older entry. Callers
	 * already hold the lock.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Never returns null: a missing key gives CacheItem.empty(). Unlike containsKey, this get
	 * counts as a use for eviction order.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.downloadPath : "";
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).downloadPath = path != null ? path : "";
	}

	/** The file FileDownloader writes to before it renames it to the entry's path. */
	public String getTempPath(String key) {
		String path = getPath(key);
		return path.length() > 0 ? path + ".tmp" : "";
	}

	public String getDirectory() {
		return CachePreferences.getCacheDirectory();
	}

	/** A file in the cache directory named from the key's hash, with the key's extension. */
	public String createPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + extension).getPath();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public void setState(String key, CacheItem.CacheState state) {
		// Whether the state changed is decided under the lock, but the listener is called after
		// the lock is released and only on a real change, so setting the same state twice notifies
		// once.
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.state != state;
			item.state = state;
		}
		PlaylistHolder.CacheStatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		setProgress(key, progress);
		setState(key, state);
	}

	/** Copies in the other map's entries; they replace this map's entries of the same key. */
	public void mergeFrom(AudioCacheMap other) {
		// The copies are taken under the other map's lock alone and inserted under this one's, so
		// the two locks are never held together. putAll inserts through put, so the merged entries
		// become the most recent and can evict this map's older entries.
		LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				CacheItem copy = new CacheItem(item.fileName);
				copy.downloadPath = item.downloadPath;
				copy.downloaded = item.downloaded;
				copy.state = item.state;
				copy.progress = item.progress;
				copies.put(item.fileName, copy);
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	synchronized void writeTo(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Entries are written least recently used first, so reading them back in order
			// rebuilds the same order.
			for (CacheItem item : items.values()) {
				JSONObject entry = new JSONObject();
				entry.put("fileName", item.fileName);
				entry.put("downloadPath", item.downloadPath);
				entry.put("downloaded", item.downloaded);
				entry.put("state", item.state.name());
				entry.put("progress", item.progress);
				array.put(entry);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		writer.write(array.toString());
		writer.flush();
	}

	synchronized void readFrom(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			text.append(line);
		}
		try {
			JSONArray array = new JSONArray(text.toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				// fileName is required; the other fields fall back to an empty string, false, NONE
				// and 0 when they are missing.
				CacheItem item = new CacheItem(entry.getString("fileName"));
				item.downloadPath = entry.optString("downloadPath");
				item.downloaded = entry.optBoolean("downloaded");
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// reported as an IOException like malformed JSON. Entries put before the failure
				// stay in the map.
				item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
				item.progress = entry.optInt("progress");
				items.put(item.fileName, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
