/*
 * Failure path of a track-info lookup in Audio269607. It closes dialog 3 and shows a long toast
 * with the owner as its Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269607TrackInfoErrorRunnable implements Runnable {
  final Audio269607          owner;

  Audio269607TrackInfoErrorRunnable(Audio269607 la) {
    this.owner = la;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed before the toast, so it does not stay open after the failure.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
