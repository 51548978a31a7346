/*
 * Opens dialog 2 on an Audio509281 for the captured item without a TrackInfo. It writes the same
 * values as Audio509281TrackInfoLoadedCallback does for a null trackInfo. Here, though,
 * prepareTrackInfoDialog runs right after finishTrackInfoLoad, before the fields are written,
 * while the callback runs it after setting showingTrackInfo.
 */
package com.dranenix.voicesofmlbb;

final class Audio509281ShowTrackInfoRunnable implements Runnable
{
    final Audio509281 owner;
    final AudioItem item;
    
    Audio509281ShowTrackInfoRunnable(final Audio509281 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same result as a track with no info: fetched fields are blanked, and only the item's
        // title and description are kept.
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
