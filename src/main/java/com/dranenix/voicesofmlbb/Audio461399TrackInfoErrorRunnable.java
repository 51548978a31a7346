/*
 * Failure step for an Audio461399 track info lookup. Unlike the success paths, it calls neither
 * finishTrackInfoLoad nor showDialog, and changes no track info field or trackInfoShowing.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio461399TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
            // Closes dialog 3 and shows a long toast saying track info is unavailable.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio461399 outer;

    Audio461399TrackInfoErrorRunnable(Audio461399 audio461399) {
        outer = audio461399;
    }
}
