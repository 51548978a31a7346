/*
 * When run, closes dialog 3 on the Audio269612 activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269612ErrorRunnable implements Runnable {
    final Audio269612 audio;

    Audio269612ErrorRunnable(Audio269612 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
