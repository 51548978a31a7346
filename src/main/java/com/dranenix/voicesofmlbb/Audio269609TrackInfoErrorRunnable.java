/*
 * Failure path of Audio269609's track-info lookup. The owner is the Context that builds the long
 * toast shown after dialog 3 closes.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269609TrackInfoErrorRunnable implements Runnable {
    final Audio269609 owner;

    Audio269609TrackInfoErrorRunnable(final Audio269609 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 and shows a toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
