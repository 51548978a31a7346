/*
 * Runnable used when track info cannot be obtained for Audio269561; it needs no item and leaves
 * the trackInfo fields and showingTrackInfo untouched.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audio269561TrackInfoErrorRunnable
        implements Runnable
{
    private final Audio269561 owner;

    Audio269561TrackInfoErrorRunnable(com.dranenix.voicesofmlbb.Audio269561 owner) {this.owner = owner;}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
