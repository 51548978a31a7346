package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269617TrackInfoErrorRunnable implements Runnable {
    final Audio269617 audio;

    Audio269617TrackInfoErrorRunnable(Audio269617 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
