/*
 * Failure Runnable tied to one activity. It drops dialog 3 and shows a long toast with
 * unable_to_get_track_info, leaving the trackInfo fields alone.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1627147575_f2e852dce8TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1627147575_f2e852dce8 activity;

	Audioplayer_1627147575_f2e852dce8TrackInfoErrorRunnable(Audioplayer_1627147575_f2e852dce8 audioActivity) {
		this.activity = audioActivity;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
