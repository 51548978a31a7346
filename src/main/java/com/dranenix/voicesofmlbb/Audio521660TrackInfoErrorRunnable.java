/*
 * Failure path of the track-info lookup in Audio521660: it removes dialog 3 and puts up a long
 * toast with unable_to_get_track_info, so dialog 2 is never opened on this path.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Shows an error when the track info can't be retrieved.
 */
final class Audio521660TrackInfoErrorRunnable implements Runnable {
    final Audio521660 owner;

    Audio521660TrackInfoErrorRunnable(Audio521660 audio521660) {
        this.owner = audio521660;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here too, so it does not stay up after the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
