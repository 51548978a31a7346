/*
 * Error step of an Audio509280 track info lookup. It removes dialog 3 and shows a long toast. It
 * does not call finishTrackInfoLoad, and leaves every trackInfo field and showingTrackInfo
 * unchanged.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio509280TrackInfoErrorRunnable implements Runnable {

    final Audio509280 audio;


    Audio509280TrackInfoErrorRunnable(Audio509280 audio) {
        this.audio = audio;
    }


    /**
     * Displays a toast that explains that the track metadata can't be loaded.
     */
    @Override
    public final void run() {
        // Unlike the fallback, this path shows no information dialog, only the message.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
