/*
 * Runnable that shows dialog 2 in Audio564593 using only the AudioItem: it closes dialog 3, ends
 * the load, prepares the dialog, writes the fields, refreshes the views and then shows it.
 */
package com.dranenix.voicesofmlbb;

final class Audio564593ShowTrackInfoRunnable implements Runnable {
    final Audio564593 owner;
    final AudioItem audioItem;

    Audio564593ShowTrackInfoRunnable(final Audio564593 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // Fallback display: title and description come from the item, and every other field is
        // blank.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.prepareTrackInfoDialog();
        // Unlike the properties callback, prepareTrackInfoDialog runs here before the fields are set.
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // Refreshed after all six fields are written, so the views show this item, not a mix with
        // the previous one.
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
