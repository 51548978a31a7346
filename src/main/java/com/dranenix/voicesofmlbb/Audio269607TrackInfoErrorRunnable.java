package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269607TrackInfoErrorRunnable implements Runnable {
  final Audio269607          this$0;

  Audio269607TrackInfoErrorRunnable(Audio269607 la) {
    this$0 = la;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed before the toast, so it does not stay open after the failure.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
