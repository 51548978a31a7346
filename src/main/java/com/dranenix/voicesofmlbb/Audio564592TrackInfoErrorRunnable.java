/*
 * Failure path for the Audio564592 track-info lookup: removes dialog 3 and shows a long toast with
 * unable_to_get_track_info; dialog 2 is not shown.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio564592TrackInfoErrorRunnable implements Runnable
{
	/**
	 * Closes dialog 3 and shows a long toast (duration 1) saying track info is unavailable.
	 */
	Audio564592TrackInfoErrorRunnable(Audio564592 activity)
	{
	  this.activity = activity;
	}

	@Override
	public final void run()
	{
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio564592 activity;
}
