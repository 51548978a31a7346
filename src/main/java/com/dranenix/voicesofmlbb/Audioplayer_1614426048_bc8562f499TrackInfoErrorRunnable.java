/*
 * Runnable for the failure path. It drops dialog 3 and shows a long toast, leaving the owner's
 * trackInfo fields and showingTrackInfo untouched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast that track info could not be fetched.
 */
final class Audioplayer_1614426048_bc8562f499TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1614426048_bc8562f499 owner;

  Audioplayer_1614426048_bc8562f499TrackInfoErrorRunnable(Audioplayer_1614426048_bc8562f499 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
