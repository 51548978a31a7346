/*
 * Ends the pending load and prepares the dialog before the fields are written, then refreshes the
 * views so they show the item's title and uri with the rest blank.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows the item with empty track details. showingTrackInfo is still set to true, so
 * dialog 2 opens just as it does with real info.
 */
final class Audioplayer_1594382658_a8ee21c378ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1594382658_a8ee21c378 owner;

    Audioplayer_1594382658_a8ee21c378ShowTrackInfoRunnable (final Audioplayer_1594382658_a8ee21c378 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 goes away before dialog 2 appears, so the two are not shown together.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();

        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;

        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
