package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with only title and description, leaving artist, album, year and shoutcast blank.
 */
final class Audio269614ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem val$audioItem;
    final Audio269614 this$0;

    Audio269614ShowTrackInfoRunnable(Audio269614 audio269614, AudioItem audioitem)
    {
        this$0 = audio269614;
        val$audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        // Here this runs before the fields are set and showingTrackInfo is raised.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
