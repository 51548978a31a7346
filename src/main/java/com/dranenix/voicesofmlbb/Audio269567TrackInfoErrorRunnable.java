/*
 * Failure runnable for Audio269567: it removes dialog 3 and shows a long toast, and no track field
 * changes.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269567TrackInfoErrorRunnable implements Runnable {

	final Audio269567 owner;

	Audio269567TrackInfoErrorRunnable(Audio269567 audio269567) {
		owner = audio269567;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
