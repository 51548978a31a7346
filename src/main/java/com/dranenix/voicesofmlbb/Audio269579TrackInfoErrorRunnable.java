/*
 * Failure runnable for Audio269579: it removes dialog 3 and shows a long toast, leaving the track
 * fields, showingTrackInfo and any other dialogs as they were.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/** Reports that the track info could not be fetched */
final class Audio269579TrackInfoErrorRunnable implements Runnable {
	final Audio269579 activity;
	
    Audio269579TrackInfoErrorRunnable(Audio269579 audio) {
        activity = audio;
    }

    @Override
	public final void run() {
        // Dialog 3 is removed so it does not stay up behind the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
