package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows the item with empty track details. showingTrackInfo is still set to true, so
 * dialog 2 opens just as it does with real info.
 */
final class Audioplayer_1594382658_a8ee21c378ShowTrackInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1594382658_a8ee21c378 this$0;

    Audioplayer_1594382658_a8ee21c378ShowTrackInfoRunnable (final Audioplayer_1594382658_a8ee21c378 activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();

        this$0.prepareTrackInfoDialog();

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoYear = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.uri;

        this$0.refreshTrackInfoViews();

        this$0.showingTrackInfo = true;

        this$0.showDialog(2);
    }
}
