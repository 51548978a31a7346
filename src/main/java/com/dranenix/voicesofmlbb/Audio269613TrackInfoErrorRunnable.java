/*
 * Failure path of Audio269613's track-info lookup. It closes dialog 3 and shows a long toast with
 * the owner as Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269613TrackInfoErrorRunnable
  implements Runnable
{
  final Audio269613 owner;
  
  Audio269613TrackInfoErrorRunnable(Audio269613 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
