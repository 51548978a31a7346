package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269609TrackInfoErrorRunnable implements Runnable {
    final Audio269609 owner;

    Audio269609TrackInfoErrorRunnable(final Audio269609 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
