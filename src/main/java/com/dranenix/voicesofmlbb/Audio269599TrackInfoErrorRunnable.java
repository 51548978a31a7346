/*
 * Ends a failed track-info lookup on an Audio269599 by closing dialog 3 and showing
 * unable_to_get_track_info in a long toast, with no field changed.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
	 * Runnable to replace TrackInfoCallback to display "Unable to get track info"
	 *
	 */
	final class Audio269599TrackInfoErrorRunnable implements Runnable {
		final Audio269599 owner;
		
		Audio269599TrackInfoErrorRunnable(Audio269599 owner) {
			super();
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Dialog 3 is closed and a long toast is shown instead of dialog 2.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
