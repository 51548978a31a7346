package com.dranenix.voicesofmlbb;

// Referenced classes of package com.dranenix.voicesofmlbb:
//            Audio269610, AudioItem

final class Audio269610$17
    implements Runnable
{

    final Audio269610 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the track info with only title and description from the item and every other field
        // empty.
        activity.removeDialog(3);
        activity.saveScrollPosition();
        // Unlike the TrackInfo callback, the scroll position is restored before setupAdapter runs.
        activity.restoreScrollPosition();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupAdapter();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    Audio269610$17(Audio269610 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
