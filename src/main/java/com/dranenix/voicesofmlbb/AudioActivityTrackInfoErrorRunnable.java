/*
 * Handles a failed track info lookup for AudioActivity: dialog 3 is removed first, then a long
 * toast reports the failure.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class AudioActivityTrackInfoErrorRunnable implements Runnable {
	final AudioActivity owner;
	
	AudioActivityTrackInfoErrorRunnable(AudioActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
