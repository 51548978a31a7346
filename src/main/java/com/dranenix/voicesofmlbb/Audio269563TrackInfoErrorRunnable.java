/*
 * Runnable for Audio269563's failure path; it holds only the activity, which serves both for
 * removing the dialog and as the toast's Context, and it changes no track-info state.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

// tells the user that the track info could not be retrieved
final class Audio269563TrackInfoErrorRunnable implements Runnable {
    final Audio269563 activity;

    Audio269563TrackInfoErrorRunnable(final Audio269563 activity){
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed as on the other track-info paths, and a toast replaces dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
