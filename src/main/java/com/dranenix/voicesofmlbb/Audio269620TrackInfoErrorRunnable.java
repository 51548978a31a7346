package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269620TrackInfoErrorRunnable implements Runnable {
    final Audio269620 this$0;

    Audio269620TrackInfoErrorRunnable(Audio269620 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes dialog 3 first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
