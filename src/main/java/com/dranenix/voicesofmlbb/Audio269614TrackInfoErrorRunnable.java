package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269614TrackInfoErrorRunnable
    implements Runnable
{

    final Audio269614 this$0;

    Audio269614TrackInfoErrorRunnable(Audio269614 audio269614)
    {
        this$0 = audio269614;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
