/*
 * Replaces dialog 3 with dialog 2 on an Audio269590, cancelling the pending track-info request
 * first. The fields are filled only from the item, so artist, album, year and shoutcast are empty
 * strings.
 */
package com.dranenix.voicesofmlbb;

final class Audio269590ShowTrackInfoRunnable
    implements Runnable
{
    final Audio269590 activity;
    final AudioItem item;

    Audio269590ShowTrackInfoRunnable(Audio269590 audio269590, AudioItem audioitem)
    {
        activity = audio269590;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same display as the track info callback but without fetched fields. Here updateControls
        // runs before showingTrackInfo is set.
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.updateControls();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // updateTrackInfo runs after all six fields are written, so it reads this item's values.
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
