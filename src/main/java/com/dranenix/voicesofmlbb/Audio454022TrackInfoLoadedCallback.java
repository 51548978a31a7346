/*
 * Success path of a track-info lookup for one item. Dialog 3 is removed and finishTrackInfoLoad is
 * called first. Title and description are then copied from the captured item, artist, album and
 * year from info, and shoutcast is blanked. refreshTrackInfoViews runs once every field is set,
 * followed by showingTrackInfo, prepareTrackInfoDialog and showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track-info fields from the lookup result for one item, then shows dialog 2.
 */
final class Audio454022TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio454022 owner;
    final AudioItem item;

    Audio454022TrackInfoLoadedCallback(Audio454022 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, whether or not info was found.
        this.owner.trackInfoShoutcast = "";
        // Taken from the item, not from info, so it is set on both branches.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
