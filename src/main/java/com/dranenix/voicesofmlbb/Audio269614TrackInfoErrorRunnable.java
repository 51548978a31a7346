/*
 * Runnable for the failed lookup path that removes dialog 3 and shows a long toast, leaving the
 * owner's track-info fields and flag untouched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269614TrackInfoErrorRunnable
    implements Runnable
{

    final Audio269614 owner;

    Audio269614TrackInfoErrorRunnable(Audio269614 audio269614)
    {
        this.owner = audio269614;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
