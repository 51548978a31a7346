/*
 * Failure path of a track-info request, run as a Runnable. It uses the owner as the Context for a
 * long unable_to_get_track_info toast, and no track fields are changed.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio461394TrackInfoErrorRunnable implements Runnable {
    final Audio461394 owner;

    Audio461394TrackInfoErrorRunnable(Audio461394 activity) {
      this.owner = activity;
    }
    
    @Override
    public final void run() {
      // The dialog is removed before the toast so the failure message is not shown over it.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
