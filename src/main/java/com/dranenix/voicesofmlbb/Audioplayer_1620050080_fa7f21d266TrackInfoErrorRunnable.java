/*
 * Runnable tied to one outer screen that ends a failed track-info request by dropping dialog 3 and
 * showing a long toast.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast. The track fields and trackInfoLoaded are left
 * as they were.
 */
final class Audioplayer_1620050080_fa7f21d266TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1620050080_fa7f21d266 outer;

    Audioplayer_1620050080_fa7f21d266TrackInfoErrorRunnable(Audioplayer_1620050080_fa7f21d266 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Toast.LENGTH_LONG picks the longer of Android's two toast durations.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
