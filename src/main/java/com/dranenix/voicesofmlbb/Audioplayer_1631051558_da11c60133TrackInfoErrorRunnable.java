/*
 * Runs on the owner activity when fetching the track info fails. It removes dialog 3 and shows a
 * long toast, and it leaves every trackInfo field and showingTrackInfo as they were.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class Audioplayer_1631051558_da11c60133TrackInfoErrorRunnable
	implements Runnable
{
	
	final Audioplayer_1631051558_da11c60133 owner;
	
	Audioplayer_1631051558_da11c60133TrackInfoErrorRunnable(Audioplayer_1631051558_da11c60133 activity)
	{
		this.owner = activity;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed first, as in the success paths.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
