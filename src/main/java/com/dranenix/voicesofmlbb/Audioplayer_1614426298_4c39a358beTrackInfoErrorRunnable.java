package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1614426298_4c39a358beTrackInfoErrorRunnable
implements Runnable
{
	final Audioplayer_1614426298_4c39a358be player;

	Audioplayer_1614426298_4c39a358beTrackInfoErrorRunnable(Audioplayer_1614426298_4c39a358be player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
