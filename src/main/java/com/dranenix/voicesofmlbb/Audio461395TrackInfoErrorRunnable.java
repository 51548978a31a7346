package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio461395TrackInfoErrorRunnable
    implements Runnable
{

    final Audio461395 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio461395TrackInfoErrorRunnable(Audio461395 Audio461395)
    {
    	this$0=Audio461395;
    }
}
