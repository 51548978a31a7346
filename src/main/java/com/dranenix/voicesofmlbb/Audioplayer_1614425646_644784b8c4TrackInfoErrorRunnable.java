/*
 * Failure step for a track info lookup: dialog 3 is removed first, then a long toast reports the
 * failure; no info field or flag is changed.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1614425646_644784b8c4TrackInfoErrorRunnable
	implements Runnable
{

	final Audioplayer_1614425646_644784b8c4 owner;

	Audioplayer_1614425646_644784b8c4TrackInfoErrorRunnable(Audioplayer_1614425646_644784b8c4 audioplayer_1614425646_644784b8c4)
	{
		this.owner = audioplayer_1614425646_644784b8c4;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
