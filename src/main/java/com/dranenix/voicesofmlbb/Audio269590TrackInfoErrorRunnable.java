/*
 * Closes dialog 3 on an Audio269590 and shows the unable_to_get_track_info string in a long toast,
 * leaving all track-info fields as they were.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269590TrackInfoErrorRunnable
    implements Runnable
{
    final Audio269590 activity;

    Audio269590TrackInfoErrorRunnable(Audio269590 audio269590)
    {
        activity = audio269590;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
