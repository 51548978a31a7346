/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class InfoErrorTask implements Runnable {
    final Audio509285                           owner;

    InfoErrorTask(final Audio509285 audio509285) {
        owner = audio509285;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
