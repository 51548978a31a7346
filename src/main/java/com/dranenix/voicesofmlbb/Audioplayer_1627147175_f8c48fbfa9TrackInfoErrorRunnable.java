/*
 * Runnable tied to one outer screen that handles a failed track-info request. Dialog 3 is dropped
 * and a long toast shows unable_to_get_track_info, with no trackInfo field changed.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1627147175_f8c48fbfa9TrackInfoErrorRunnable implements Runnable
{
	Audioplayer_1627147175_f8c48fbfa9  outer;

    Audioplayer_1627147175_f8c48fbfa9TrackInfoErrorRunnable(Audioplayer_1627147175_f8c48fbfa9  audioplayer_1627147175_f8c48fbfa)
    {
    super();
    
    outer = audioplayer_1627147175_f8c48fbfa;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The toast replaces dialog 3, which is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
