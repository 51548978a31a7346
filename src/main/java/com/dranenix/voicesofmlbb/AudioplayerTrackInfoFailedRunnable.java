/*
 * Reports a failed track-info lookup on the player activity, which serves both as the host of
 * dialog 3 and as the Context for the toast.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class AudioplayerTrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1620050568_584c21769e audioplayer;

	/**
	 * The player is kept so run can use it for both the dialog call and Toast.makeText.
	 */
	AudioplayerTrackInfoFailedRunnable(Audioplayer_1620050568_584c21769e audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		// Removes dialog 3 and shows a long toast.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
