/*
 * Failure runnable that removes dialog 3 and shows a long toast, leaving Audio269625's track-info
 * fields and trackInfoShowing unchanged.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269625TrackInfoErrorRunnable implements Runnable
{
    final Audio269625 owner;

    Audio269625TrackInfoErrorRunnable(Audio269625 Audio)
    {
        super();
        owner = Audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast appears, as on the success paths.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1 /* LENGTH_LONG */).show();
        return;
    }
}
