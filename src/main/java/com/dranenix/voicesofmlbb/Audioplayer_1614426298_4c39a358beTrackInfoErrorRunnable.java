/*
 * Failure Runnable that drops dialog 3 and shows the unable_to_get_track_info string as a long
 * toast. No trackInfo field or showingTrackInfo is changed.
 */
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
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
