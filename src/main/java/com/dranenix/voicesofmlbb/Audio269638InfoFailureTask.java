/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying track info could
 * not be fetched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269638InfoFailureTask implements Runnable {

    final Audio269638 owner;

    Audio269638InfoFailureTask(Audio269638 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

}
