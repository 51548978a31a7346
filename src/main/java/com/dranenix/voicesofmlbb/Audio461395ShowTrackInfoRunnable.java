package com.dranenix.voicesofmlbb;

final class Audio461395ShowTrackInfoRunnable
    implements Runnable
{

    final Audio461395 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Used when no track info is available. It fills the same fields as the null-trackinfo
        // case in Audio461395TrackInfoLoadedCallback, then shows dialog 2.
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio461395ShowTrackInfoRunnable(Audio461395 Audio461395, AudioItem audioitem)
    {
    	this$0=Audio461395;
    	val$item= audioitem;
    }
}
