/*
 * Failure path of a track-info request: removes dialog 3, then shows a long toast with the owner
 * as Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio461391TrackInfoErrorRunnable implements Runnable {

	final Audio461391 owner;
	
	Audio461391TrackInfoErrorRunnable(Audio461391 audio461391) {
		this.owner = audio461391;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
