/*
 * Failure Runnable tied to one owner screen. It drops dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, changing no trackInfo field and not setting
 * showingTrackInfo.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

// anonymous Runnable
final class Audioplayer_1627147398_eb6ad0a1fcTrackInfoErrorRunnable implements Runnable {

    // Outer Class
    final Audioplayer_1627147398_eb6ad0a1fc owner;

    Audioplayer_1627147398_eb6ad0a1fcTrackInfoErrorRunnable(final Audioplayer_1627147398_eb6ad0a1fc argOuter) {
        this.owner = argOuter;
    }
    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay on screen behind the toast.
        this.owner.removeDialog(3);
        Toast
                .makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
