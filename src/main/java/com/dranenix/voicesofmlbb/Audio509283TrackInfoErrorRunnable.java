/*
 * Failure step of an Audio509283 track info lookup. It calls removeDialog(3) and shows a long
 * toast, without calling finishTrackInfoLoad or touching any track field or showingTrackInfo.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio509283TrackInfoErrorRunnable implements Runnable {
  final Audio509283 activity;

  Audio509283TrackInfoErrorRunnable(Audio509283 activity) {
    this.activity = activity;
  }

  /**
   * Closes the loading dialog and tells the user that no track info could be fetched.
   */
  @Override
  public final void run() {
    // Only the loading dialog is closed. No track info dialog opens on this path.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
