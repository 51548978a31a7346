/*
 * Opens Audio269609's track-info dialog for one item without TrackInfo data, filling only the
 * title and description from the item captured at construction.
 */
package com.dranenix.voicesofmlbb;

final class Audio269609ShowTrackInfoRunnable implements Runnable {
    final Audio269609 owner;
    final AudioItem item;

    Audio269609ShowTrackInfoRunnable(final Audio269609 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and description. The other fields are
     * cleared so earlier values do not appear.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        // prepareTrackInfoDialog runs here before the fields are set, whereas the TrackInfo
        // callback calls it after showingTrackInfo is raised.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Views are refreshed after all six fields are written and before dialog 2 is shown.
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
