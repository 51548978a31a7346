/*
 * Failure runnable that removes dialog 3 and shows a long toast, without changing any track field
 * or flag.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269621TrackInfoErrorRunnable implements Runnable {

	private final Audio269621 audio;

	Audio269621TrackInfoErrorRunnable(Audio269621 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
