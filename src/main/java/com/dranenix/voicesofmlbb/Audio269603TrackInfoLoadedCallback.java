/*
 * Final step of a successful track-info lookup for Audio269603, run through onTrackInfo. It first
 * closes dialog 3 and calls clearTrackInfoState. It then copies title and description from the
 * captured item, and artist, album and year from the TrackInfo.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the owner's track-info fields and shows dialog 2 in place of dialog 3. When info is null,
 * artist, album and year are set to empty strings.
 */
final class Audio269603TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269603 owner;
    final AudioItem item;

    Audio269603TrackInfoLoadedCallback(Audio269603 activity, AudioItem track) {
        this.owner = activity;
        this.item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoState();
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
        // Shoutcast is emptied on every call, even when info is non-null.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The view refresh runs after all six fields are written, so it reads this item's values.
        this.owner.refreshTrackInfoView();
        // The flag is set before prepareTrackInfoDialog and showDialog run.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
