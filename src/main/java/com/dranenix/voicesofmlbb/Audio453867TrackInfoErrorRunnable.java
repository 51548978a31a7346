/*
 * Removes dialog 3 from an Audio453867 and shows a long toast with the unable_to_get_track_info
 * string, using the owner as the Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio453867TrackInfoErrorRunnable implements Runnable {
    final Audio453867 owner;

    Audio453867TrackInfoErrorRunnable(final Audio453867 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
