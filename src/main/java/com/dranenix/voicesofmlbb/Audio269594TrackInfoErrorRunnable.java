/*
 * Ends a failed track-info lookup on an Audio269594 by closing dialog 3 and showing the
 * unable_to_get_track_info text in a long toast.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269594TrackInfoErrorRunnable implements Runnable {
	final Audio269594 audio;
	
	Audio269594TrackInfoErrorRunnable(Audio269594 audio) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
    	// Dialog 2 is not shown on this path; only a toast reports the failure.
    	audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
