/*
 * Failure path of a track-info request: removes dialog 3, then shows a long
 * unable_to_get_track_info toast with the activity as its Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Audio453869TrackInfoErrorRunnable implements Runnable {
    final Audio453869 activity;

    Audio453869TrackInfoErrorRunnable(final Audio453869 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on failure too, so it does not stay open after the request ends.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
