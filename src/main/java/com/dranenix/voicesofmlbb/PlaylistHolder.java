/*
 * Declares the listener through which the holder of the playlists' cache states reports an entry's
 * new CacheState by its key.
 */
package com.dranenix.voicesofmlbb;

/**
 * Implemented by AudioCacheService, which holds the cache states of the playlists' tracks.
 */
public interface PlaylistHolder {

	/** Told each time a cache entry's state changes. */
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
