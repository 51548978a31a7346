/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, as a Runnable
 * for the owner to run.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269633ErrorRunnable implements Runnable {
	final Audio269633 owner;
	Audio269633ErrorRunnable(Audio269633 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
