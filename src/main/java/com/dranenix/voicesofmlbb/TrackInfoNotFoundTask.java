/*
 * Removes dialog 3 from the given Audio269591 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class TrackInfoNotFoundTask implements Runnable {
    final Audio269591 trackList;

    TrackInfoNotFoundTask(Audio269591 trackList) {
        this.trackList = trackList;
    }

    @Override
    public final void run() {
        trackList.removeDialog(3);
        Toast.makeText(this.trackList, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
