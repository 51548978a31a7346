/*
 * Failure path for the Audio620822 track-info lookup, run as a Runnable; it writes no track fields
 * and opens no dialog.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long failure toast.
 */
final class Audio620822TrackInfoErrorRunnable implements Runnable {
    final Audio620822 outer;

	Audio620822TrackInfoErrorRunnable( Audio620822 audio) {
		outer = audio;
	}
	@Override
	public final void run() {
		outer.removeDialog( 3);
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
