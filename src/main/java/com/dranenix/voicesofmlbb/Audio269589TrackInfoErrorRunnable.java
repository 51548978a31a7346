package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the failure message. 1 is Toast.LENGTH_LONG.
 */
final class Audio269589TrackInfoErrorRunnable implements Runnable {
    final Audio269589 audio;

    Audio269589TrackInfoErrorRunnable(Audio269589 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
