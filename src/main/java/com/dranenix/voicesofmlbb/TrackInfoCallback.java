package com.dranenix.voicesofmlbb;

/**
 * Receives the tags that an AssetTrackInfoTask or StreamTrackInfoTask read, on the main thread.
 */
public interface TrackInfoCallback {

	/** @param trackInfo the track's tags, or null when they could not be read */
	void onTrackInfo(TrackInfo trackInfo);
}
