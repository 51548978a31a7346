/*
 * Failure Runnable that drops dialog 3 and shows a long toast with the unable_to_get_track_info
 * string. The owner's trackInfo fields and showingTrackInfo keep their values.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audioplayer_1614426380_016a3e17bbTrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not
        // hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1614426380_016a3e17bb owner;

    Audioplayer_1614426380_016a3e17bbTrackInfoErrorRunnable(Audioplayer_1614426380_016a3e17bb audioplayer_1614426380_016a3e17bb)
    {
	owner = audioplayer_1614426380_016a3e17bb;
    }
}
