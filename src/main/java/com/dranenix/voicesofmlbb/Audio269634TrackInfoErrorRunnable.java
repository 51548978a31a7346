/*
 * Closes dialog 3 on Audio269634 and shows a long toast with unable_to_get_track_info. No
 * track-info field, flag or finishTrackInfoLoad call is involved.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269634TrackInfoErrorRunnable
    implements Runnable
{
    final Audio269634 activity;
    
    
    
    Audio269634TrackInfoErrorRunnable(Audio269634 activity) {
        this.activity = activity;
    }
    
    
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
