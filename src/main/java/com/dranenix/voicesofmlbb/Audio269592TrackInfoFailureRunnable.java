/*
 * Ends a failed track-info lookup on an Audio269592 by removing dialog 3 and showing a long toast,
 * with no track-info state changed.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269592TrackInfoFailureRunnable implements Runnable
{
	final Audio269592 owner;
	
	Audio269592TrackInfoFailureRunnable(Audio269592 param)
	{
		owner = param;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
