/*
 * Handles a failed track-info lookup for Audio269631 by closing dialog 3 and showing a long toast.
 * It leaves finishTrackInfoLoad uncalled and every track-info field as it was.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269631TrackInfoErrorRunnable implements Runnable {

    final Audio269631 audio;

    Audio269631TrackInfoErrorRunnable(Audio269631 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Shown after dialog 3 is removed.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
