/*
 * Shows the owner's track info dialog for an item with no fetched details. It removes dialog 3,
 * ends the load, fills only the title and description from the item, blanks the other fields,
 * refreshes the views and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class TrackInfoEmptyRunnable implements Runnable {

    private final AudioItem item;
    final Audio269619 owner;

    TrackInfoEmptyRunnable(final Audio269619 owner,
                           final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
