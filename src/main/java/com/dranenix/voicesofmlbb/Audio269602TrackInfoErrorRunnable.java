/*
 * Ends a failed track-info lookup for Audio269602 by closing dialog 3 and showing a long toast,
 * with the owner also serving as the toast's Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269602TrackInfoErrorRunnable implements Runnable {
    final Audio269602 owner;

    Audio269602TrackInfoErrorRunnable(Audio269602 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Removes dialog 3 and shows a long toast in place of the track-info dialog.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
