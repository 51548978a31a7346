/*
 * Failure path of a track-info request. The owner serves as the Context for the long toast, which
 * appears after dialog 3 is removed.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio454012TrackInfoErrorRunnable implements Runnable {

	Audio454012TrackInfoErrorRunnable(Audio454012 maudio454012) {
		owner = maudio454012;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio454012 owner;
}
