package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Shows a notice that the player could not get the track info.
 */
final class AudioPlayerTrackErrorRunnable implements Runnable {

    /**
     * Instance of the Player Activity for which this class is a support class.
     */
    final Audioplayer_1620050465_d07dbc4743 owner;

    /**
     * Creates an instance associated with a given Player Activity.
     *
     * @param owner The instance of the Player Activity.
     */
    AudioPlayerTrackErrorRunnable(Audioplayer_1620050465_d07dbc4743 owner) {
        this.owner = owner;
    }

    /**
     * Shows a notice stating that the player could not get the track info.
     */
    @Override
    public final void run() {

        // Only dialog 3 is dismissed. Playback state and track tags are left unchanged, and the
        // notice uses LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
