/*
 * Failure path of a track-info request, run as a Runnable. The owner serves as the Context for the
 * long toast, and no track-info fields or flags are touched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio454032TrackInfoErrorRunnable implements Runnable {
    final Audio454032 owner;

    Audio454032TrackInfoErrorRunnable(Audio454032 audio) {
        this.owner = audio;
    }

    /**
     * Removes dialog 3 and tells the user that track info could not be fetched.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
