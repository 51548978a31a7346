/*
 * A mutable record of one cached track: its key, file path, download flag, CacheState and
 * progress, all public fields that callers set directly.
 */
package com.dranenix.voicesofmlbb;

/**
 * One entry of the audio cache map. fileName is the entry's key (the track's address), which
 * AudioCacheService.getLocalPath turns into the downloaded file's path.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public String fileName;
	/** Path of the downloaded file, "" until a download is queued. */
	public String downloadPath = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;

	public CacheItem(String fileName) {
		// A null name becomes "", so the constructor never leaves fileName null.
		this.fileName = fileName != null ? fileName : "";
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}
}
