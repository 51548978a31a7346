/*
 * Runs on the failure path of a track-info request. The owner is the Context for the long toast,
 * shown after dialog 3 is removed.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Audio454022TrackInfoErrorRunnable implements Runnable {
    final Audio454022 owner;

    Audio454022TrackInfoErrorRunnable(Audio454022 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
