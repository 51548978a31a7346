/*
 * Failure step of an Audio509284 track info lookup. It never calls finishTrackInfoLoad and leaves
 * all track info fields and showingTrackInfo unchanged.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio509284TrackInfoErrorRunnable implements Runnable {
    final Audio509284 outer;

    Audio509284TrackInfoErrorRunnable(Audio509284 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Removes dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
