/*
 * Ends a failed track-info lookup on an Audio269595. Dialog 3 is removed and a long toast reports
 * the failure, with no track-info field changed.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269595TrackInfoErrorRunnable implements Runnable {

	Audio269595TrackInfoErrorRunnable(final Audio269595 audio_269595) {
		this.owner = audio_269595;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Uses the owner as the Toast context, so this must run on a thread with a Looper.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Audio269595 owner;
}
