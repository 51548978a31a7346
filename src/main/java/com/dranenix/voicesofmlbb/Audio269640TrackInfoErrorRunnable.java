/*
 * Closes dialog 3 on Audio269640 and shows a long toast with unable_to_get_track_info. Track-info
 * fields and showingTrackInfo keep their values.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269640TrackInfoErrorRunnable implements Runnable {
	final Audio269640 outer;

	Audio269640TrackInfoErrorRunnable(Audio269640 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The removeDialog call runs first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
