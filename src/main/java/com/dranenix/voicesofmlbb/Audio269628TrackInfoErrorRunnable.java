/*
 * Handles a failed track-info lookup for Audio269628 with a long toast. Unlike the success paths,
 * it neither calls finishTrackInfoLoad nor sets showingTrackInfo, so both stay as they were.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269628TrackInfoErrorRunnable
implements Runnable
{

    Audio269628TrackInfoErrorRunnable(Audio269628 audio269628)
    {
        this.outer = audio269628;
      
    }

    /**
     * Closes dialog 3 and shows only a message. No track info fields change.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	final Audio269628 outer;
}
