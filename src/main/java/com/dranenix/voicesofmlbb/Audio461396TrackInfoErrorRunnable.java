/*
 * Runs the failure step of a track info lookup on an Audio461396. It removes dialog 3 and shows a
 * long toast, and changes no other activity state.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that no track info could be obtained.
 */
final class Audio461396TrackInfoErrorRunnable implements Runnable {
    final Audio461396   activity;

    Audio461396TrackInfoErrorRunnable(final Audio461396 main) {
        this.activity = main;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
