/*
 * Failure path for a track info request: it discards dialog 3 and shows a long toast, without
 * touching the info fields or showingTrackInfo.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1583010066_3aedb43a4cTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1583010066_3aedb43a4c owner;

    Audioplayer_1583010066_3aedb43a4cTrackInfoErrorRunnable(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c) {
        // Only the owner is kept, since the error message is a fixed string resource.
        this.owner = audioplayer_1583010066_3aedb43a4c;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first, so only the message stays
        // visible.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
