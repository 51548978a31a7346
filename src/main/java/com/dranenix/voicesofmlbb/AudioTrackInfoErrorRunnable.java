/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio532844 owner;
    
    AudioTrackInfoErrorRunnable(Audio532844 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
    }    
}
