/*
 * Runs the failure step of a track info lookup: dialog 3 is removed and a long toast reports the
 * problem, while the info fields stay unchanged.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1594382920_8d494c0641TrackInfoErrorRunnable implements Runnable {

    Audioplayer_1594382920_8d494c0641TrackInfoErrorRunnable(Audioplayer_1594382920_8d494c0641 player) {
        this.player = player;

    }

    final Audioplayer_1594382920_8d494c0641 player;

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
