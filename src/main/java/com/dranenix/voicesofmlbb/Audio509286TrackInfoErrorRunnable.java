/*
 * Failure step of an Audio509286 track info lookup. It removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, changing no track info field or
 * showingTrackInfo.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio509286TrackInfoErrorRunnable implements Runnable {
    final Audio509286 audio ;

    Audio509286TrackInfoErrorRunnable(Audio509286 audio) {
        this.audio = audio ;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The earlier removeDialog(3) runs first so it does not
        // stay open behind the message.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
