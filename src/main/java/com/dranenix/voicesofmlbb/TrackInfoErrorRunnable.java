/*
 * Dismisses dialog 3 on the owning Audio269557 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    TrackInfoErrorRunnable(Audio269557 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio269557 owner;
}
