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
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
