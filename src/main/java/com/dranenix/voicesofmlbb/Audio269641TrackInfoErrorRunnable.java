/*
 * Removes dialog 3 from the owning Audio269641 and shows a long toast saying track info could not
 * be fetched, using the owner as the Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269641TrackInfoErrorRunnable implements Runnable {
   final Audio269641 owner;

   Audio269641TrackInfoErrorRunnable(Audio269641 audio) {
	   this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
