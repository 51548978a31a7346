/*
 * Failure runnable that removes dialog 3 and shows a long toast, leaving the track-info fields and
 * showingTrackInfo unchanged.
 */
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
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
