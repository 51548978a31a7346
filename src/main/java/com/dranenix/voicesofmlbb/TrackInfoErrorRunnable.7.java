package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info was unavailable.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio269632 audio;
	
	TrackInfoErrorRunnable(final Audio269632 audio)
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
