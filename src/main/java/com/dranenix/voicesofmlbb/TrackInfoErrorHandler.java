/*
 * When run, removes the activity's dialog 3 and shows a long toast saying that track info could
 * not be obtained.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
	final Audio269618 activity;

	TrackInfoErrorHandler(Audio269618 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast =
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
