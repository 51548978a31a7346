/*
 * Handles a failed track-info lookup for Audio269637 by removing dialog 3 and showing a long
 * toast. trackInfoShowing and the track fields are left untouched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269637TrackInfoErrorRunnable implements Runnable {
	final Audio269637 audio;

	Audio269637TrackInfoErrorRunnable(Audio269637 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 waits for the track info.
		audio.removeDialog(3);
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();

	}
}
