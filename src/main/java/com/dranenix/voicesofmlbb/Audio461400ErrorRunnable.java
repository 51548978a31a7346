/*
 * Removes the dialog with id 3 from the Audio461400 activity and shows a long toast saying the
 * track info could not be retrieved.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

	final class Audio461400ErrorRunnable implements Runnable {
		
		private final Audio461400 activity;
		
		Audio461400ErrorRunnable(final Audio461400 pThis) {
			activity = pThis;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
