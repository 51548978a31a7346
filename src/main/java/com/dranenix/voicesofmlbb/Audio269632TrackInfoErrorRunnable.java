/*
 * Holds the Audio269632 whose dialog 3 it closes, which is also the toast's context. It never
 * calls finishTrackInfoLoad or touches any track-info field.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info was unavailable.
 */
final class Audio269632TrackInfoErrorRunnable implements Runnable
{
	final Audio269632 audio;
	
	Audio269632TrackInfoErrorRunnable(final Audio269632 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
