/*
 * Failure path for an Audio269635 track-info lookup. Unlike the loaded callback, it leaves
 * finishTrackInfoLoad uncalled, and every track-info field and showingTrackInfo keep their values.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269635TrackInfoErrorRunnable implements Runnable {
	final Audio269635 owner;
	Audio269635TrackInfoErrorRunnable(Audio269635 owner) {
		super();
		this.owner = owner;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast.
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
