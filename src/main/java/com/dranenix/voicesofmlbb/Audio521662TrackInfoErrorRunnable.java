/*
 * Failure path of the track-info lookup in Audio521662, run as a Runnable: it drops dialog 3 and
 * reports the failure with a long toast.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio521662TrackInfoErrorRunnable implements Runnable {
	private final Audio521662 activity;
	
	Audio521662TrackInfoErrorRunnable(Audio521662 activity) {
		this.activity = activity;
	}

	/**
	 * Removes dialog 3 and shows a long toast. No track-info dialog is opened.
	 */
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
