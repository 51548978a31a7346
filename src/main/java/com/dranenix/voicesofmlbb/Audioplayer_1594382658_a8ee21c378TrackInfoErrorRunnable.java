/*
 * Used when a track info lookup fails, it needs only the activity, which serves as both dialog
 * owner and toast Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast, leaving the track fields as they were.
 */
final class Audioplayer_1594382658_a8ee21c378TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1594382658_a8ee21c378 owner;

    Audioplayer_1594382658_a8ee21c378TrackInfoErrorRunnable (final Audioplayer_1594382658_a8ee21c378 activity) {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast is shown.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
