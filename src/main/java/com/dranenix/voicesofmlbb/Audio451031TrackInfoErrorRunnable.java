/*
 * Reports a failed track info lookup on an Audio451031, using it as the Context for a long toast
 * with the unable_to_get_track_info string.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio451031TrackInfoErrorRunnable implements Runnable {
    final Audio451031 outer;

    Audio451031TrackInfoErrorRunnable(Audio451031 audio) {
        outer = audio;
    }

            @Override
            public final void run() {
                // Closes dialog 3 and shows a long toast instead of the track info.
                outer.removeDialog(3);
                Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
}
