/*
 * Removes dialog id 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message when run.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
    AudioInfoErrorRunnable(Audio549284 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    private final Audio549284 owner;
}
