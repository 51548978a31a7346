/*
 * Opens the info dialog for one item with no lookup data. It removes dialog 3 and calls
 * finishTrackInfoLoad and prepareTrackInfoDialog before writing the fields, and only title and
 * description come from the item. The views are then refreshed, and showingTrackInfo is set ahead
 * of showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with title and description only when no track info is available.
 */
final class Audio454022ShowTrackInfoRunnable implements Runnable {
    final Audio454022 owner;
    final AudioItem item;

    Audio454022ShowTrackInfoRunnable(Audio454022 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        // Cleared so fields left over from a previous track do not appear.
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
