/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class FailureTask implements Runnable {
    private final Audio269626 owner;

    FailureTask(Audio269626 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
