/*
 * Failure path for the Audio573254 track-info lookup, run as a Runnable; it writes none of the
 * track fields.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of opening dialog 2.
 */
final class Audio573254TrackInfoErrorRunnable
        implements Runnable {

    Audio573254TrackInfoErrorRunnable(Audio573254 audio573254) {
        outer = audio573254;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio573254 outer;
}
