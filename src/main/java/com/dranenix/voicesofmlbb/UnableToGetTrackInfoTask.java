/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	final Audio451223 owner;
	UnableToGetTrackInfoTask(Audio451223 context) {
		this.owner = context;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
