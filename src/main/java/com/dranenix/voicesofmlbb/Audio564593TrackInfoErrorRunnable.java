package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio564593TrackInfoErrorRunnable implements Runnable {
    final Audio564593 this$0;

    Audio564593TrackInfoErrorRunnable(final Audio564593 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
