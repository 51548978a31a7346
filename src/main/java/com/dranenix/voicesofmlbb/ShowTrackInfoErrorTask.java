/*
 * Runnable that removes dialog 3 from its Audio599072 owner and shows a long toast about failing
 * to get track info.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
    final Audio599072 owner;

    ShowTrackInfoErrorTask(Audio599072 _activity) {
        owner = _activity;
    }

    @Override
    public void run() {
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
