/*
 * Fills the owner's track-info fields from a looked-up TrackInfo and shows dialog 2 after
 * dismissing dialog 3.
 */
package com.dranenix.voicesofmlbb;

final class ItemInfoCallback
implements TrackInfoCallback {
    ItemInfoCallback(Audio269557 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // clearTrackInfo runs first so no value from an earlier item remains;
        // prepareTrackInfoDialog runs only after updateTrackInfoFields.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }

    private final Audio269557 owner;
    private final AudioItem item;
}
