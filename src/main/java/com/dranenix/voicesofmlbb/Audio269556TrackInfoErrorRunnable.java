/*
 * Runnable for the failure path; unlike the other track-info runnables it needs no item and
 * touches neither the trackInfo fields nor showingTrackInfo.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that track info is unavailable.
 */
final class Audio269556TrackInfoErrorRunnable implements Runnable {
	
	final Audio269556 owner;

	Audio269556TrackInfoErrorRunnable(Audio269556 audio) {
		super();
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
