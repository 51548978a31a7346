/*
 * Failure runnable for Audio269619 that also leaves showingTrackInfo as it was.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the owner's track-info fields are left unchanged.
 */
final class Audio269619TrackInfoErrorRunnable implements Runnable {

    final Audio269619 owner;

    Audio269619TrackInfoErrorRunnable(final Audio269619 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // LENGTH_LONG shows the message for the platform's longer toast duration.
        Toast.makeText(this.owner, R.string
                .unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
