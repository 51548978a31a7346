/*
 * Ends a failed track-info lookup for Audio269605 by closing dialog 3 and showing a long toast,
 * using the owner as the Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269605TrackInfoErrorRunnable
  implements Runnable
{
  final Audio269605 owner;

  Audio269605TrackInfoErrorRunnable(Audio269605 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
