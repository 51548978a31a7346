/*
 * The owner is passed to Toast.makeText as the Context, and the toast text comes from the
 * unable_to_get_track_info string resource.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio450610TrackInfoErrorRunnable
implements Runnable
{
   final Audio450610 owner;

   Audio450610TrackInfoErrorRunnable(Audio450610 audio)
   {
      this.owner = audio;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
