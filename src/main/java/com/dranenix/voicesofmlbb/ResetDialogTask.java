/*
 * Runnable that ends a track info lookup and shows dialog 2 with only the item's title and
 * description, setting artist, album, year and trackInfoShoutcast to empty strings. Unlike
 * InfoLoadListener, it calls prepareTrackInfoDialog before these fields are set.
 */
package com.dranenix.voicesofmlbb;

final class ResetDialogTask implements Runnable {
    final Audio509285                           owner;
    final AudioItem item;

    ResetDialogTask(final Audio509285 audio509285, final AudioItem trackItem) {
        owner = audio509285;
        item = trackItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoYear = (owner.trackInfoAlbum = (owner.trackInfoArtist = ""));
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
