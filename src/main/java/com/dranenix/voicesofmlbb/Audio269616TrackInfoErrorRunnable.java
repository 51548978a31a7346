/*
 * Failure runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long
 * toast, without changing any track-info field or flag.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269616TrackInfoErrorRunnable implements Runnable {

	final Audio269616 owner;

	Audio269616TrackInfoErrorRunnable(Audio269616 Audio269616) {
		owner = Audio269616;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
