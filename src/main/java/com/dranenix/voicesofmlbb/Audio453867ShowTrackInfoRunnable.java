/*
 * Runnable bound to an Audio453867 and one AudioItem that ends a pending track info load and shows
 * dialog 2 from the item alone. It closes dialog 3, prepares dialog 2 before writing the trackInfo
 * fields, refreshes the views, sets showingTrackInfo and then shows the dialog.
 */
package com.dranenix.voicesofmlbb;

final class Audio453867ShowTrackInfoRunnable implements Runnable {
    final Audio453867 owner;
    final AudioItem item;

    Audio453867ShowTrackInfoRunnable(final Audio453867 owner, final AudioItem val) {
        super();
        this.owner = owner;
        this.item = val;
    }

    /**
     * Shows dialog 2 for the item with artist, album and year empty; only title and description
     * come from the item.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
