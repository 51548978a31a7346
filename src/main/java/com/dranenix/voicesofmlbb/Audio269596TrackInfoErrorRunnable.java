/*
 * Failure path for a track-info lookup on an Audio269596. It removes dialog 3 and shows
 * unable_to_get_track_info in a long toast, leaving showingTrackInfo and all fields as they were.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio269596TrackInfoErrorRunnable implements Runnable {
	final Audio269596 outer;

	Audio269596TrackInfoErrorRunnable(Audio269596 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
