/*
 * Failure runnable for Audio269587: it removes dialog 3 and shows a long toast without changing
 * any track field or showingTrackInfo.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure.
 */
final class Audio269587TrackInfoErrorRunnable implements Runnable
{

final Audio269587 activity;

Audio269587TrackInfoErrorRunnable (Audio269587 audio269587)
{
	activity = audio269587;
}

@Override
public final void run()
{
	activity.removeDialog(3);
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
