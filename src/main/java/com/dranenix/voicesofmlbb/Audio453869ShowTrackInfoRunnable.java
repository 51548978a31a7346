/*
 * Runnable bound to an Audio453869 and one AudioItem, used where no downloaded details apply. It
 * removes dialog 3, ends the pending load and fills the trackInfo fields from the item, leaving
 * artist, album, year and shoutcast blank before showing dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track info without any downloaded details.
 */
final class Audio453869ShowTrackInfoRunnable implements Runnable {
    final Audio453869 activity;
    final AudioItem item;

    Audio453869ShowTrackInfoRunnable(final Audio453869 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // refresh track info
        activity.finishTrackInfoLoad();
        // Unlike the details callback, prepareTrackInfoDialog runs here before the fields are filled and
        // before showingTrackInfo is set.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are refreshed only once all six fields hold their new values.
        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
