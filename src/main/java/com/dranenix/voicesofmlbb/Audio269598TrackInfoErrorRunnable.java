/*
 * Ends a failed track-info lookup on an Audio269598. Dialog 3 is removed and the
 * unable_to_get_track_info text is shown for Toast.LENGTH_LONG.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a long toast; no track info fields change.
 */
final class Audio269598TrackInfoErrorRunnable implements Runnable {

    final Audio269598 owner;

    Audio269598TrackInfoErrorRunnable(Audio269598 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
