package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that track info is unavailable.
 */
final class Audio269556TrackInfoErrorRunnable implements Runnable {
	
	final Audio269556 this$0;

	Audio269556TrackInfoErrorRunnable(Audio269556 audio) {
		super();
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
