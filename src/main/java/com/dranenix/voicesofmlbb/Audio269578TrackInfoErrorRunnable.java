package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports a failed track info lookup.
 */
final class Audio269578TrackInfoErrorRunnable implements Runnable
{

	final Audio269578 this$0;

	Audio269578TrackInfoErrorRunnable(Audio269578 audio)
	{
		this.this$0 = audio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
