/*
 * Failure runnable for Audio269578: it removes dialog 3 and shows a long toast, leaving the track
 * fields and showingTrackInfo untouched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports a failed track info lookup.
 */
final class Audio269578TrackInfoErrorRunnable implements Runnable
{

	final Audio269578 owner;

	Audio269578TrackInfoErrorRunnable(Audio269578 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
