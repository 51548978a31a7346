/*
 * Failure path for the Audio617807 track-info lookup, run as a Runnable; it leaves the track
 * fields and showingTrackInfo untouched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio617807TrackInfoErrorRunnable
        implements Runnable {

    Audio617807TrackInfoErrorRunnable(Audio617807 audio617807) {
        owner = audio617807;
    }

    @Override
    public final void run() {
        // On failure dialog 3 is removed and a toast is shown instead of dialog 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio617807 owner;

}
