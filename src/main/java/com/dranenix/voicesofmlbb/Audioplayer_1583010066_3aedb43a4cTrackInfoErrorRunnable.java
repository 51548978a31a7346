package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1583010066_3aedb43a4cTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1583010066_3aedb43a4c this$0;

    Audioplayer_1583010066_3aedb43a4cTrackInfoErrorRunnable(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c) {
        this$0 = audioplayer_1583010066_3aedb43a4c;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so only the message stays
        // visible.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
