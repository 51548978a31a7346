package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio453867TrackInfoErrorRunnable implements Runnable {
    final Audio453867 f$0;

    Audio453867TrackInfoErrorRunnable(final Audio453867 owner) {
        super();
        this.f$0 = owner;
    }

    @Override
    public final void run() {
        this.f$0.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.f$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
