package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows the item with empty track details. hasTrackInfo is still set to true, so
 * dialog 2 opens just as it does with real info.
 */
final class Audioplayer_1594382658_a8ee21c378$17 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1594382658_a8ee21c378 this$0;

    Audioplayer_1594382658_a8ee21c378$17 (final Audioplayer_1594382658_a8ee21c378 activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();

        this$0.prepareTrackInfoDialog();

        this$0.itemTitle = val$item.title;
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackNotes = "";
        this$0.itemUrl = val$item.uri;

        this$0.refreshTrackInfoViews();

        this$0.hasTrackInfo = true;

        this$0.showDialog(2);
    }
}
