/*
 * Fallback path that opens dialog 2 for one item without lookup data. After removing dialog 3 it
 * calls finishTrackInfoLoad and prepareTrackInfoDialog, then writes the fields and refreshes the
 * views with them. It sets showingTrackInfo immediately before showDialog(2). Here the owner is
 * held in a field named activity.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows track info using only the item's title and description. Every other field is blanked.
 */
final class Audio461396ShowTrackInfoRunnable implements Runnable {
    final Audio461396   activity;
    final AudioItem       item;

    Audio461396ShowTrackInfoRunnable(final Audio461396 main, final AudioItem requestItem) {
        this.activity = main;
        this.item = requestItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);

        activity.finishTrackInfoLoad();
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
