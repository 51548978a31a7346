/*
 * Failure path for the Audio617808 track-info lookup: after removing dialog 3 it shows a long
 * unable_to_get_track_info toast and opens no track dialog, leaving the track fields as they were.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

	/**
	 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
	 */
	final class Audio617808TrackInfoFailureRunnable implements Runnable {

        final Audio617808 activity;

        Audio617808TrackInfoFailureRunnable(final Audio617808 activity) {
        	this.activity = activity;
        }

        @Override
        public final void run() {
          // Must run on the UI thread, because Toast.makeText needs a Looper.
          activity.removeDialog(3);
          
          final Toast toast = Toast.makeText(activity,
        		  R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
          toast.show();
        }
      }
