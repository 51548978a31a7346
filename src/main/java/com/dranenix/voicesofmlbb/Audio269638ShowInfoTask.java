/*
 * Runnable that fills the owner's track info fields from the item alone, refreshes the views and
 * opens dialog 2, after removing dialog 3 and finishing the load.
 */
package com.dranenix.voicesofmlbb;

final class Audio269638ShowInfoTask implements Runnable {

    final Audio269638 owner;

    final AudioItem item;

    Audio269638ShowInfoTask(Audio269638 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, so values from an earlier track are not
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
