/*
 * When run, removes dialog 3 from the owning Audio269603 and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio269603 owner;

    TrackInfoErrorTask(Audio269603 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
