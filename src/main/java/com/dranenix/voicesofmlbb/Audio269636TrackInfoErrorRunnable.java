/*
 * Closes dialog 3 on Audio269636 and shows a long unable_to_get_track_info toast. No track-info
 * field or showingTrackInfo is changed, and finishTrackInfoLoad is not called.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269636TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast localToast =
			Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				       Toast.LENGTH_LONG);
		localToast.show();
	}

	Audio269636TrackInfoErrorRunnable(Audio269636 audio)
	{
		this.owner = audio;
	}

	final Audio269636 owner;
}
