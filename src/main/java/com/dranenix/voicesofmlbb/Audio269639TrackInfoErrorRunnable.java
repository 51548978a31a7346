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
		// Dialog 3 is removed before the toast appears. Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
