/*
 * Ends a failed track-info lookup on the owner by removing dialog 3 and showing a long toast,
 * leaving the trackInfo fields and showingTrackInfo unchanged.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the failure message.
 */
final class Audio269589TrackInfoErrorRunnable implements Runnable {
    final Audio269589 audio;

    Audio269589TrackInfoErrorRunnable(Audio269589 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
