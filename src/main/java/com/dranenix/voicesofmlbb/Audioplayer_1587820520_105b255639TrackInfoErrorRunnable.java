/*
 * Error-path runnable holding only the player: it needs no item, because the toast text is a fixed
 * string resource and no info field is written.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1587820520_105b255639TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587820520_105b255639 player;
    
    Audioplayer_1587820520_105b255639TrackInfoErrorRunnable(Audioplayer_1587820520_105b255639 audioplayer_1587820520_105b) {
        player = audioplayer_1587820520_105b;
    }
    
    /**
     * Removes dialog 3 and shows a long toast instead of the info dialog when track info cannot be
     * obtained.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        // Toast.LENGTH_LONG keeps the message on screen longer than LENGTH_SHORT would.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
