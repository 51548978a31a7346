/*
 * Opens the remote URL with a MediaMetadataRetriever in the background, builds a TrackInfo from it
 * and releases the retriever. The result goes to the callback on the main thread.
 */
package com.dranenix.voicesofmlbb;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a remote URL and hands them to a TrackInfoCallback (null when
 * they cannot be read). Execute it with the track's URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public StreamTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with a headers map is the one meant for network URLs; here the map is
			// empty.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
