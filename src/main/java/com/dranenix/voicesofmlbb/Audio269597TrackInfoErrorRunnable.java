/*
 * Closes dialog 3 on an Audio269597 and reports the failed lookup in a long toast, changing no
 * info field.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269597TrackInfoErrorRunnable implements Runnable {

    Audio269597TrackInfoErrorRunnable(Audio269597 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio269597 outer;
}
