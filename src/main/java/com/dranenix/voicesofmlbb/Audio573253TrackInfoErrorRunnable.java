/*
 * Failure path for the Audio573253 track-info lookup: drops dialog 3 and shows
 * unable_to_get_track_info as a long toast, without dialog 2.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio573253TrackInfoErrorRunnable implements Runnable {
   final Audio573253 owner;

   Audio573253TrackInfoErrorRunnable(Audio573253 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
