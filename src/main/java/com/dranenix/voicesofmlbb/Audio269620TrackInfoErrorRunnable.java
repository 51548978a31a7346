/*
 * Failure runnable that removes dialog 3 and shows a long toast, leaving Audio269620's track
 * fields and trackInfoShowing unchanged.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269620TrackInfoErrorRunnable implements Runnable {
    final Audio269620 owner;

    Audio269620TrackInfoErrorRunnable(Audio269620 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
