/*
 * Failure step of an Audio509281 track info lookup. It removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio509281TrackInfoErrorRunnable implements Runnable
{
    final Audio509281 owner;
    
    Audio509281TrackInfoErrorRunnable(final Audio509281 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
