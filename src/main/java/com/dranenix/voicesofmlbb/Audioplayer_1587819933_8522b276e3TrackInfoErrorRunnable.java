/*
 * Failure step for a track info lookup: it drops dialog 3 and shows the unable_to_get_track_info
 * message, leaving every info field and showingTrackInfo untouched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1587819933_8522b276e3TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1587819933_8522b276e3 activity;
    
    Audioplayer_1587819933_8522b276e3TrackInfoErrorRunnable(final Audioplayer_1587819933_8522b276e3 activity) {
        this.activity = activity;
    }
    
    /**
     * Removes dialog 3 without opening the info dialog. The toast's duration 1 is
     * Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
