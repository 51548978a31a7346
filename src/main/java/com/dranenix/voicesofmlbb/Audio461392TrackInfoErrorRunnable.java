/*
 * Failure path of a track-info request, run as a Runnable. The owner is the Context for the long
 * toast, and no track-info fields or flags change.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio461392TrackInfoErrorRunnable implements Runnable {

    Audio461392TrackInfoErrorRunnable(Audio461392 param) {
        this.owner = param;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio461392 owner;
}
