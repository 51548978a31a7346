/*
 * Failure step of an Audio461397 track info lookup. It touches no track info field and leaves
 * showingTrackInfo as it was, so the last filled values stay in the owner.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio461397TrackInfoErrorRunnable implements Runnable {
    final Audio461397 owner;

    Audio461397TrackInfoErrorRunnable(Audio461397 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and the failure is reported by toast instead of dialog 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
