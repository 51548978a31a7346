/*
 * Failure runnable for Audio269622 that changes no track-info field and leaves showingTrackInfo as
 * it was.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269622TrackInfoErrorRunnable
  implements Runnable
{
  final Audio269622 outer;

  Audio269622TrackInfoErrorRunnable(Audio269622 owner)
  {
    this.outer = owner;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Removes dialog 3, then shows a toast.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
