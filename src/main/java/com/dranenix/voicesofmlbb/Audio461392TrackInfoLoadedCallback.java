/*
 * Success path of a track-info lookup for one item. After removing dialog 3 and calling
 * finishTrackInfoLoad, it copies title and description from the captured item. Artist, album and
 * year come from info, or are empty strings when info is null. Views refresh once all fields are
 * set, then showingTrackInfo is set and prepareTrackInfoDialog runs before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track info dialog with the info received for an item.
 */
final class Audio461392TrackInfoLoadedCallback implements TrackInfoCallback {

    Audio461392TrackInfoLoadedCallback(Audio461392 param, AudioItem item) {
        this.owner = param;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new info.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for items.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }

    final Audio461392 owner;
    final AudioItem item;
}
