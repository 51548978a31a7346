/*
 * Failure path of a track-info request. The owner is the Context for the toast, and nothing on the
 * owner changes except dialog 3.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio454019TrackInfoErrorRunnable implements Runnable { final Audio454019 owner;

	Audio454019TrackInfoErrorRunnable(Audio454019 a) {
		owner = a;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
