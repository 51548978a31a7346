/*
 * Failure path of a track-info lookup in Audio269610. It closes dialog 3 and shows a long toast,
 * using the activity as the Context for Toast.makeText.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

// Referenced classes of package com.dranenix.voicesofmlbb:
//            Audio269610

final class Audio269610TrackInfoErrorRunnable
    implements Runnable
{

    final Audio269610 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first so the toast is not shown
        // under it.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio269610TrackInfoErrorRunnable(Audio269610 audio)
    {
        activity = audio;
    }
}
