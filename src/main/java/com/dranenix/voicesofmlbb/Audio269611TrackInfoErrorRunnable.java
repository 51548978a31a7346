/*
 * Failure path of Audio269611's track-info lookup. It closes dialog 3, then shows a long toast
 * with audio as the Context.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269611TrackInfoErrorRunnable implements Runnable
{
    final Audio269611 audio;

    Audio269611TrackInfoErrorRunnable(Audio269611 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
