/*
 * Failure path for the Audio564593 track-info lookup, run as a Runnable; it shows no track fields
 * and opens no dialog.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio564593TrackInfoErrorRunnable implements Runnable {
    final Audio564593 owner;

    Audio564593TrackInfoErrorRunnable(final Audio564593 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
