/*
 * Runnable for Audio269564's failure case; it needs no item and leaves the trackInfo fields and
 * showingTrackInfo as they were.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that track info is unavailable.
 */
final class Audio269564TrackInfoErrorRunnable implements Runnable {
  final Audio269564 owner;

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio269564TrackInfoErrorRunnable(Audio269564 audio) {
    owner = audio;
  }
}
