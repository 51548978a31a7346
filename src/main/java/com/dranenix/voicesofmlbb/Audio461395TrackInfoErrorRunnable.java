/*
 * Failure path of a track-info request, run as a Runnable. The owner is the Context for the long
 * toast, and no track fields change.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio461395TrackInfoErrorRunnable
    implements Runnable
{

    final Audio461395 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio461395TrackInfoErrorRunnable(Audio461395 Audio461395)
    {
    	this.owner=Audio461395;
    }
}
