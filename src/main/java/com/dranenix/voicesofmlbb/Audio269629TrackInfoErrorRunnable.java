/*
 * Reports a failed track-info lookup on Audio269629: dialog 3 is removed, then a long toast shows
 * unable_to_get_track_info. No track-info field or flag is touched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269629TrackInfoErrorRunnable implements Runnable {
    final Audio269629 owner;

    Audio269629TrackInfoErrorRunnable(Audio269629 audio269629) {
        this.owner = audio269629;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
