/*
 * Failure path of a track-info lookup for Audio269604. The owner is also the Context used to build
 * the long toast.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269604TrackInfoErrorRunnable implements Runnable {

   private final Audio269604 audio;

   Audio269604TrackInfoErrorRunnable( Audio269604 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
		// Closes the wait dialog, then reports the failure in a toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
