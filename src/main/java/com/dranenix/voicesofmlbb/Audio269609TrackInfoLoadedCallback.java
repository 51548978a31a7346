/*
 * Applies a finished TrackInfo lookup to Audio269609 for the item captured at construction. It
 * closes dialog 3, calls finishTrackInfoLoad, fills the six track-info fields and opens dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269609TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269609 owner;
    final AudioItem selectedItem;

    Audio269609TrackInfoLoadedCallback(final Audio269609 owner, final AudioItem _item) {
        this.owner = owner;
        this.selectedItem = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        // finishTrackInfoLoad runs before any field is written.
        this.owner.finishTrackInfoLoad();
        this.owner.trackInfoTitle = this.selectedItem.title;
        // A null TrackInfo clears artist, album and year so values from an earlier track are not
        // shown.
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, and the description always comes from
        // selectedItem.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.selectedItem.description;
        // Views are refreshed once every field holds the current item's values.
        this.owner.refreshTrackInfoViews();
        // Set before showDialog so the dialog is built in the track-info state.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
