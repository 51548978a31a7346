/*
 * Failure path for a track-info request: it removes dialog 3 and shows a long toast instead of the
 * info dialog. None of the owner's track-info fields are touched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio461398TrackInfoFailedRunnable implements Runnable {
    final Audio461398 owner;

    Audio461398TrackInfoFailedRunnable(Audio461398 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Failure
        owner.removeDialog(3);
        // Dialog 3 is removed and no info dialog follows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
