/*
 * Shared base for the track-info AsyncTasks; it adds only a helper that releases a
 * MediaMetadataRetriever.
 */
package com.dranenix.voicesofmlbb;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks behind the track-info dialog: AssetTrackInfoTask and StreamTrackInfoTask
 * read a track's tags, StreamInfoTask a live stream's status. A screen keeps the running one and
 * stops it with cancel(true); a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Frees the retriever's native resources; a failure there leaves nothing to undo. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			// Catching the checked IOException compiles only because release() declares it.
			// Callers can therefore use this helper from a finally block without declaring the
			// exception themselves.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
