/*
 * Failure path for an Audio269639 track-info lookup. Only dialog 3 and a long toast are involved,
 * and showingTrackInfo and the track fields stay unchanged.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269639TrackInfoErrorRunnable implements Runnable {
	final Audio269639 audio;

	Audio269639TrackInfoErrorRunnable(Audio269639 _audio) {
		audio = _audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed before the toast appears.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
