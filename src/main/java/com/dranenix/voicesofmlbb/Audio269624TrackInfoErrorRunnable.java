/*
 * Failure runnable that leaves Audio269624's track-info fields and showingTrackInfo unchanged.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269624TrackInfoErrorRunnable implements Runnable
{
	final Audio269624 outer;

	Audio269624TrackInfoErrorRunnable(Audio269624 audio269624)
	{
		outer= audio269624;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and tells the user the track info could not be fetched.
		outer.removeDialog(3);
		// LENGTH_LONG keeps the message up for the longer toast duration.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
